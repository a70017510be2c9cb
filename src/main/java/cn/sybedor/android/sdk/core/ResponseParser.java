/*
 * Converts a reply body into nested maps and lists by walking the parsed JSON tree recursively.
 * parse reads one value with JSONTokener and hands it to convert, which rebuilds objects and
 * arrays depth-first. Any parse failure becomes an ApiError with code 500003.
 */
package cn.sybedor.android.sdk.core;

import cn.sybedor.android.sdk.exception.ApiError;
import cn.sybedor.android.utils.ResultItem;
import cn.sybedor.android.utils.ResultList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Iterator;
import java.util.Map;

/**
 * Turns a JSON reply (ApiClient.execute) into a Map: objects become ResultItems, arrays
 * ResultLists, and every other value a String.
 */
public final class ResponseParser {
	private ResponseParser() {
	}

	public static Map parse(String body) {
		try {
			// A top-level array or scalar makes the cast to ResultItem fail; that is caught below
			// and reported as a bad reply, like malformed JSON.
			return (ResultItem) convert(new JSONTokener(body).nextValue());
		} catch (JSONException e) {
			throw new ApiError(500003, "Bad reply", e);
		} catch (ClassCastException e) {
			throw new ApiError(500003, "Bad reply", e);
		}
	}

	private static Object convert(Object value) {
		if (value instanceof JSONObject) {
			JSONObject json = (JSONObject) value;
			ResultItem item = new ResultItem();
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				item.put(key, convert(json.opt(key)));
			}
			return item;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ResultList list = new ResultList();
			for (int i = 0; i < array.length(); i++)
				list.add(convert(array.opt(i)));
			return list;
		}
		// JSON null and missing values map to null; numbers and booleans become their string form,
		// so 42 becomes "42" and true becomes "true".
		return value == null || value == JSONObject.NULL ? null : String.valueOf(value);
	}
}
