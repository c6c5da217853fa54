package com.welnotec.utils;

import android.os.Bundle;
import android.os.Parcelable;

/**
 * Builds a Bundle in one expression.
 */
public class BundleBuilder {
    private final Bundle bundle = new Bundle();

    public BundleBuilder putParcelable(String key, Parcelable value) {
        bundle.putParcelable(key, value);
        return this;
    }

    public Bundle build() {
        return bundle;
    }
}
