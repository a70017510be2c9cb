package cn.sybedor.android.utils;

import java.util.ArrayList;

/**
 * A list value of a parsed server response (a JSON array): its items are Strings, numbers,
 * Booleans, ResultItems or ResultLists.
 */
public class ResultList extends ArrayList<Object> {
}
