/*
 * Builds the user-to-files map once from the reply's shares array; a missing array leaves the map
 * empty.
 */
package cn.sybedor.android.sdk.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * What other users share with this one: each sharing user with the set of shared entries
 * (paths "/|owner|/..."), and the share cursor.
 */
public class ShareInfo {
	public String cursor;
	private final Map mShareMap = new HashMap();

	public ShareInfo(JSONObject json) {
		cursor = json.optString("cursor", null);
		JSONArray shares = json.optJSONArray("shares");
		for (int i = 0; shares != null && i < shares.length(); i++) {
			JSONObject share = shares.optJSONObject(i);
			// Keys are SybedorUser objects, which keep identity equality, so two shares from the
			// same user stay separate entries. The file list is copied into a HashSet, and
			// SybedorFile also uses identity equality, so that set removes no duplicates.
			mShareMap.put(SybedorUser.fromJson(share.optJSONObject("user")),
					new HashSet(SybedorFile.listFromJson(share.optJSONArray("files"))));
		}
	}

	/** SybedorUser to Set of SybedorFile. */
	public Map getShareMap() {
		return mShareMap;
	}
}
