package cn.sybedor.android.utils;

import java.util.HashMap;

/**
 * An object value of a parsed server response (a JSON object), keyed by field name; its values
 * are Strings, numbers, Booleans, ResultItems or ResultLists.
 */
public class ResultItem extends HashMap<String, Object> {
}
