/*
 * Wraps the given list as-is; getList returns that same list, not a copy.
 */
package cn.sybedor.android.sdk.model;

import java.util.List;

/**
 * A page of the user's access tokens (Strings).
 */
public class TokenArray {
	private final List mList;

	public TokenArray(List list) {
		mList = list;
	}

	public List getList() {
		return mList;
	}
}
