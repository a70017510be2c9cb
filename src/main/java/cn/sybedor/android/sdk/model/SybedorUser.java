/*
 * Reads a user record from JSON in one pass. Missing strings become null and missing numbers
 * become 0, so a user without quota data shows a quota_total of 0.
 */
package cn.sybedor.android.sdk.model;

import org.json.JSONObject;

/**
 * A cloud user: identity, contact and quota (bytes).
 */
public class SybedorUser {
	public long user_id;
	public String user_name;
	public String mobile;
	public String e_mail;
	public long max_file_size;
	public long quota_total;
	public long quota_used;
	public long quota_recycled;

	public static SybedorUser fromJson(JSONObject json) {
		SybedorUser u = new SybedorUser();
		u.user_id = json.optLong("user_id");
		u.user_name = json.optString("user_name", null);
		u.mobile = json.optString("mobile", null);
		u.e_mail = json.optString("e_mail", null);
		u.max_file_size = json.optLong("max_file_size");
		u.quota_total = json.optLong("quota_total");
		u.quota_used = json.optLong("quota_used");
		u.quota_recycled = json.optLong("quota_recycled");
		return u;
	}
}
