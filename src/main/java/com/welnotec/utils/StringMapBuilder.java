package com.welnotec.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a String map in one expression, e.g. for analytics attributes. A later add with the same
 * key replaces the earlier value.
 */
public class StringMapBuilder {
    private final Map<String, String> map = new HashMap<String, String>();

    public StringMapBuilder add(String key, String value) {
        map.put(key, value);
        return this;
    }

    public Map<String, String> build() {
        return map;
    }
}
