/*
 * Parses a sync reply once, in the constructor. The cursor is read as-is and is null when absent.
 * Entries go through SybedorFile.listFromJson, so a missing array yields an empty list.
 */
package cn.sybedor.android.sdk.model;

import org.json.JSONObject;

import java.util.List;

/**
 * The entries changed since a cursor (each a SybedorFile, is_deleted for removed ones) and the
 * cursor to ask from next time.
 */
public class FileSyncInfo {
	public String cursor;
	private final List mSyncInfo;

	public FileSyncInfo(JSONObject json) {
		cursor = json.optString("cursor", null);
		mSyncInfo = SybedorFile.listFromJson(json.optJSONArray("entries"));
	}

	public List getSyncInfo() {
		return mSyncInfo;
	}
}
