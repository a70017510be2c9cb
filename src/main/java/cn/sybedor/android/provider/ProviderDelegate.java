/*
 * Base for a handler that serves one group of URIs inside a hosting ContentProvider, which passes
 * each request in with the matched UriMatcher code and an open database. Subclasses claim their
 * codes in registerMatch, map those codes to a database helper in registerSQLiteOpenHelper, and
 * implement getType, insert, query, delete and update for each code. Optional features are off by
 * default: bulkInsert and applyBatch throw, isSupportBulkInsert reports false, and
 * getMatchForApplyBatch and getCallMathed return null.
 */
package cn.sybedor.android.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;

import java.util.ArrayList;

public abstract class ProviderDelegate {
	protected final ContentProvider mParent;
	
	protected final ContentResolver mResolver;
	
	protected final Context mContext;
	
	protected final String DIR_BASE_TYPE;
	
	protected final String ITEM_BASE_TYPE;

	protected final String mAuthority;

	/**
	 * Reads the context from the parent, so the parent must already be attached;
	 * ContentProvider.getContext returns null before that.
	 */
	public ProviderDelegate(ContentProvider parent, String base) {
		mParent = parent;
		mContext = mParent.getContext();
		mResolver = mContext.getContentResolver();
		
		mAuthority = base;
		
		// With base "a.b" the collection type becomes vnd.android.cursor.dir/a.b and the item type
		// vnd.android.cursor.item/a.b.
		DIR_BASE_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + base;
		ITEM_BASE_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + base;
	}

	protected void onCreate() {
	}

	protected void shutdown() {
	}

	protected int[] getMatchForApplyBatch() {
		return null;
	}

	protected boolean isSupportBulkInsert(int match) {
		return false;
	}

	protected String[] getCallMathed() {
		return null;
	}
	
	// @param base Start Code
	protected abstract int registerMatch(UriMatcher um, int base);

	protected abstract void registerSQLiteOpenHelper(SparseArray array);

	public abstract String getType(Uri uri, int match);

	public abstract Uri insert(SQLiteDatabase db, int match, Uri uri,
			ContentValues values);

	public abstract Cursor query(SQLiteDatabase db, int match, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder);

	public abstract int delete(SQLiteDatabase db, int match, Uri uri,
			String selection, String[] selectionArgs);

	public abstract int update(SQLiteDatabase db, int match, Uri uri,
			ContentValues values, String selection, String[] selectionArgs);
	
	public int bulkInsert(SQLiteDatabase db, int match,
			Uri uri, ContentValues[] values) {
		throw new UnsupportedOperationException(
				getClass().getSimpleName() + " not support bulkInsert");
	}
	
	public ContentProviderResult[] applyBatch(SQLiteDatabase db, int match,
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		throw new UnsupportedOperationException(
				getClass().getSimpleName() + " not support applyBatch");
	}
	
	public Bundle call(String method, String arg, Bundle extras) {
		return null;
	}
}
