/*
 * Maps each string key to a table of integer codes and their text.
 */
package com.welnotec.models;

import java.util.HashMap;
import java.util.Map;

public class UserEditSelectables extends HashMap<String, Map<Integer, String>> {

	public UserEditSelectables() {}
}
