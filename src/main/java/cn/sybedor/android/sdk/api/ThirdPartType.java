/*
 * Wraps a service name string; the constructor is package-private, so instances come only from
 * this package, and toString gives the name back.
 */
package cn.sybedor.android.sdk.api;

/**
 * A sign-in service whose token can be exchanged for an access token (see ThirdPartTypes).
 */
public final class ThirdPartType {
	private final String mName;

	ThirdPartType(String name) {
		mName = name;
	}

	@Override
	public String toString() {
		return mName;
	}
}
