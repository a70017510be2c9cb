/*
 * Records when a thumbnail was last used by writing its hash and the current time into the
 * thumbInfo table that BUILDER describes.
 */
package cn.sybedor.android.service.impl;

import cn.sybedor.android.utils.SqliteHelper;
import cn.sybedor.android.utils.TableBuilder2;

/**
 * ThumbStore's access record: one thumbInfo row per thumbnail hash with the time it was last
 * used, which the store trims by.
 */
final class ThumbRecord {

	static final TableBuilder2 BUILDER = new ThumbInfoTable("thumbInfo");

	private ThumbRecord() {
	}

	static void update(SqliteHelper helper, String sha1) {
		// The time is wall-clock milliseconds at the moment of the call.
		helper.getWritableDatabase().execSQL(
				"INSERT OR REPLACE INTO thumbInfo (sha1, access_time) VALUES (?, ?)",
				new Object[] { sha1, System.currentTimeMillis() });
	}
}
