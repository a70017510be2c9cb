/*
 * Mutable holder of a session list and a latest-time string; both start null.
 */
package cn.sybedor.android.sdk.model;

import java.util.List;

/**
 * A page of sessions (SessionInfo) and the time of its last one, to ask for the next page.
 */
public class SessionArray {
	public List mSessionInfos;
	public String mLatestTime;
}
