/*
 * String map wrapper: put overwrites an earlier value for the same key, and getString returns null
 * for a key never put.
 */
package cn.sybedor.android.sdk.model;

import java.util.HashMap;

/**
 * Named string values of a reply, e.g. the push server's "url" and "device".
 */
public class CommonData {
	private final HashMap<String, String> mValues = new HashMap<String, String>();

	public void put(String key, String value) {
		mValues.put(key, value);
	}

	public String getString(String key) {
		return mValues.get(key);
	}
}
