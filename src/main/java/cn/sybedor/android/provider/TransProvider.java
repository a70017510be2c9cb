/*
 * Serves the sybedor_trans table for the hosting KssProvider under two URIs: trans for the
 * collection and trans/<id> for one row. Both match codes claimed in registerMatch map to one
 * DatabaseHelper built from TransItem.BUILDER. query, delete and update narrow an id URI to its
 * row by adding an _id condition to the caller's selection, while insert accepts only the
 * collection URI. Each write that changes rows notifies the collection URI, which query cursors
 * also watch. A call named update_level shifts the level of a range of rows in one SQL statement.
 */
package cn.sybedor.android.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;

import cn.sybedor.android.logging.Logger;
import cn.sybedor.android.utils.ColumnNames;
import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.SimpleTableBuilder;

public class TransProvider extends ProviderDelegate {
	private static final String LOG_TAG = "TransProvider";

	private static final int DB_VERSION = 3;
	public static final String DATABASE = TransItem.TABLE_NAME + ".db";
	
	private static final String CONTENT_NAME = "trans";

	private static Uri sContentUri;

	/**
	 * Built on first use from KssProvider's base URI plus the trans segment, then cached.
	 */
	public static Uri getContentUri() {
		if (sContentUri == null)
			sContentUri = Uri.withAppendedPath(KssProvider.getBaseUri(), CONTENT_NAME);
		return sContentUri;
	}

	/**
	 * Assigned in registerMatch from the base code the host passes; both stay 0 until then.
	 */
	private int MATCH_TRANS;
	private int MATCH_TRANS_ID;

	private DatabaseHelper mOpenHelper;

	public TransProvider(KssProvider parent, String base) {
		super(parent, base);
	}

	@Override
	protected boolean isSupportBulkInsert(int match) {
		return true;
	}

	@Override
	public int bulkInsert(SQLiteDatabase db, int match, Uri uri, ContentValues[] values) {
		// Counts the values whose insert returns a non-negative result. An SQLException resets the
		// count to 0 and skips setTransactionSuccessful, so endTransaction rolls back the whole
		// batch.
		int result = 0;

		db.beginTransaction();
		try {
			SimpleTableBuilder mSimp = new SimpleTableBuilder(db, TransItem.TABLE_NAME);
			for (int i = 0; i < values.length; i++) {
				if (mSimp.insert(values[i]) >= 0)
					++result;
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Logger.e(LOG_TAG, "bulkInsert", e);
			result = 0;
		} finally {
			db.endTransaction();
		}
		// One notification covers the whole batch, and none is sent when nothing was inserted.
		if (result > 0)
			mResolver.notifyChange(getContentUri(), null, false);
		return result;
	}

	@Override
	protected int registerMatch(UriMatcher um, int base) {
		MATCH_TRANS = base + 0;
		MATCH_TRANS_ID = base + 1;

		um.addURI(mAuthority, CONTENT_NAME, MATCH_TRANS);
		um.addURI(mAuthority, CONTENT_NAME + "/#", MATCH_TRANS_ID);

		// Returns how many codes were used: with base 10 this delegate takes 10 and 11.
		return 2;
	}

	@Override
	protected void registerSQLiteOpenHelper(SparseArray array) {
		// The helper is created once and kept across repeated registrations; both codes share it.
		if (mOpenHelper == null)
			mOpenHelper = new DatabaseHelper(mContext, DATABASE,
					DB_VERSION, TransItem.BUILDER);

		array.put(MATCH_TRANS, mOpenHelper);
		array.put(MATCH_TRANS_ID, mOpenHelper);
	}

	@Override
	protected void shutdown() {
		// Nulling the helper lets a later registerSQLiteOpenHelper call build a fresh one.
		if (mOpenHelper != null) {
			mOpenHelper.close();
			mOpenHelper = null;
		}
	}

	@Override
	public Uri insert(SQLiteDatabase db, int match, Uri uri, ContentValues values) {
		if (match == MATCH_TRANS_ID) {
			throw new IllegalArgumentException("Not support insert for URI: "
					+ uri);
		}

		// SQLiteDatabase.insert returns -1 on failure; then no notification is sent and null is
		// returned.
		long rowId = db.insert(TransItem.TABLE_NAME, null, values);
		Uri newUri = null;
		if (rowId > 0) {
			mResolver.notifyChange(getContentUri(), null, false);
			newUri = ContentUris.withAppendedId(uri, rowId);
		}
		return newUri;
	}

	@Override
	public Cursor query(SQLiteDatabase db, int match, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String finalSelection = selection;
		if (match == MATCH_TRANS_ID) {
			// parseId reads the last path segment as the row id, so trans/42 gives 42.
			long rId = ContentUris.parseId(uri);
			finalSelection = ColumnNames.concatWhere("_id=" + rId,
					finalSelection);
		}

		SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
		sqb.setTables(TransItem.TABLE_NAME);

		Cursor c = sqb.query(db, projection, finalSelection, selectionArgs,
				null, null, sortOrder);

		// Because the cursor watches the collection URI, any change notified on it reaches this
		// cursor.
		c.setNotificationUri(mResolver, getContentUri());
		return c;
	}

	@Override
	public String getType(Uri uri, int match) {
		// Any code not registered by this delegate gives null.
		String rtn = null;
		if (match == MATCH_TRANS) {
			rtn = DIR_BASE_TYPE + ".trans";
		} else if (match == MATCH_TRANS_ID) {
			rtn = ITEM_BASE_TYPE + ".trans";
		}
		return rtn;
	}

	@Override
	public int delete(SQLiteDatabase db, int match, Uri uri, String selection,
			String[] selectionArgs) {
		String finalSelection = selection;
		if (match == MATCH_TRANS_ID) {
			long rId = ContentUris.parseId(uri);
			finalSelection = ColumnNames.concatWhere("_id=" + rId,
					finalSelection);
		}

		int count = db.delete(TransItem.TABLE_NAME, finalSelection,
				selectionArgs);
		if (count > 0)
			mResolver.notifyChange(getContentUri(), null, false);
		return count;
	}

	@Override
	public int update(SQLiteDatabase db, int match, Uri uri,
			ContentValues values, String selection, String[] selectionArgs) {
		if (values != null) {
			// Works on a copy of the caller's values. Null or empty values update nothing and
			// return 0.
			values = new ContentValues(values);
			if (values.size() > 0) {
				String finalSelection = selection;
				if (match == MATCH_TRANS_ID) {
					long rId = ContentUris.parseId(uri);
					finalSelection = ColumnNames.concatWhere("_id=" + rId,
							finalSelection);
				}

				int count = db.update(TransItem.TABLE_NAME, values,
						finalSelection, selectionArgs);
				if (count > 0)
					mResolver.notifyChange(getContentUri(), null, false);
				return count;
			}
		}
		return 0;
	}

	// call
	public static final String CALL_UPDATE_LEVEL = "update_level";
	public static final String UPDATE_LEVEL_MIN = "min";
	public static final String UPDATE_LEVEL_MAX = "max";
	public static final String UPDATE_LEVEL_STEP = "step";
	
	@Override
	protected String[] getCallMathed() {
		return new String[] { CALL_UPDATE_LEVEL };
	}
	
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// Other method names are ignored, and every call returns null. A missing key in extras
		// reads as 0 through Bundle.getInt.
		if (CALL_UPDATE_LEVEL.equals(method))
			updateLevel(
					extras.getInt(UPDATE_LEVEL_MIN),
					extras.getInt(UPDATE_LEVEL_MAX),
					extras.getInt(UPDATE_LEVEL_STEP));
		return null;
	}
	
	/**
	 * Adds step to every row where min <= level < max: with min 1, max 5 and step 2, levels 1 to 4
	 * become 3 to 6 and level 5 stays. registerSQLiteOpenHelper must have run first so that
	 * mOpenHelper is set.
	 */
	private void updateLevel(int min, int max, int step) {
		String sql = "update " + TransItem.TABLE_NAME + " set "
				+ TransItem.LEVEL + "=" + TransItem.LEVEL + '+' + step
				+ " where " + TransItem.LEVEL + '>' + '=' + min + " and "
				+ TransItem.LEVEL + '<' + max;
		mOpenHelper.getWritableDatabase().execSQL(sql);
	}
}
