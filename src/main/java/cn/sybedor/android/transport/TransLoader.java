/*
 * setLimit rewrites the sort order sent to the provider, and computeStats counts a loaded cursor's
 * rows by state into a TaskStats.
 */
package cn.sybedor.android.transport;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import cn.sybedor.android.provider.TransItem;

/**
 * Loads the transfer table. The provider ignores limits, so the limit is added to the order.
 */
class TransLoader extends CursorLoader {

	/**
	 * The sort order without any limit, so repeated setLimit calls replace the limit instead of
	 * piling up LIMIT clauses.
	 */
	private String order;

	TransLoader(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
		order = sortOrder;
	}

	void setLimit(int limit) {
		// With order "level" and limit 50 the query sorts by "level LIMIT 50"; 0 or a negative
		// limit restores the plain order.
		setSortOrder(limit > 0 ? order + " LIMIT " + limit : order);
	}

	/**
	 * Walks the rows once and leaves the cursor before its first row.
	 */
	Object computeStats(Cursor cursor) {
		TaskStats stats = new TaskStats();
		if (cursor == null) {
			return stats;
		}
		int stateColumn = cursor.getColumnIndexOrThrow(TransItem.STATE);
		int waitColumn = cursor.getColumnIndexOrThrow(TransItem.WAIT_TYPE);
		// Rewound first so the count covers every row wherever the cursor was left.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			switch (cursor.getInt(stateColumn)) {
			case TransItem.STATE_RUNNING:
				stats.runningCount++;
				break;
			case TransItem.STATE_WAITING:
				stats.waitingCount++;
				// Only the Wi-Fi wait type feeds netWaitingCount; rows with other wait types count
				// only as waiting.
				if (cursor.getInt(waitColumn) == TransItem.WAIT_WIFI) {
					stats.netWaitingCount++;
				}
				break;
			case TransItem.STATE_PAUSED:
				stats.pausedCount++;
				break;
			case TransItem.STATE_FAIL:
				stats.failedCount++;
				break;
			}
		}
		cursor.moveToPosition(-1);
		return stats;
	}
}
