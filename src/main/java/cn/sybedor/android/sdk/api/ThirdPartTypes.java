/*
 * Holds the fixed ThirdPartType constants; the private constructor keeps the holder itself from
 * being instantiated.
 */
package cn.sybedor.android.sdk.api;

/**
 * The third-party sign-in services.
 */
public final class ThirdPartTypes {
	public static final ThirdPartType QQ = new ThirdPartType("qq");
	public static final ThirdPartType SINA_WEIBO = new ThirdPartType("sina_weibo");

	private ThirdPartTypes() {
	}
}
