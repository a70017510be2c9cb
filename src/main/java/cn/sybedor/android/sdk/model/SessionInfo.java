/*
 * Holds only the session id string, which is null until assigned.
 */
package cn.sybedor.android.sdk.model;

/**
 * One sign-in session of the user.
 */
public class SessionInfo {
	public String mSID;
}
