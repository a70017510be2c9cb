/*
 * Keeps one backup-diff row as two ContentValues: values holds what is known to be stored, and
 * changedValues what was set since. Readers see the pending value first. commitChange writes only
 * the pending set, inserting when no id is known and updating by id otherwise, then merges that
 * set into values and clears it.
 */
package cn.sybedor.android.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import cn.sybedor.android.utils.TableBuilder2;

/**
 * One row of t_filediff: a local file of a backed-up folder and its backup state (2000 pending,
 * 2001 uploading, 2002 failed, 2003 done).
 */
public class FileDiff implements BaseColumns {

    public static final String DATABASE = "kss_filediff.db";
    public static final int DATABASE_VERSION = 3;
    public static final String TABLE_NAME = "t_filediff";
    public static final String CONTENT_NAME = "filediff";
    public static final TableBuilder2 BUILDER = new FileDiffTable(TABLE_NAME);

    private long id = -1;
    private final ContentValues values = new ContentValues();
    private final ContentValues changedValues = new ContentValues();

    /**
     * A new entry starts with only its path pending, so its first commitChange inserts a row.
     */
    public FileDiff(String path) {
        changedValues.put("path", path);
    }

    /**
     * Loads an existing row with its id and no pending changes. The cursor must sit on a row with
     * all five columns, or getColumnIndexOrThrow throws.
     */
    public FileDiff(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow(_ID));
        values.put("path", cursor.getString(cursor.getColumnIndexOrThrow("path")));
        values.put("account", cursor.getString(cursor.getColumnIndexOrThrow("account")));
        values.put("modtime", cursor.getLong(cursor.getColumnIndexOrThrow("modtime")));
        values.put("trans_id", cursor.getInt(cursor.getColumnIndexOrThrow("trans_id")));
        values.put("state", cursor.getInt(cursor.getColumnIndexOrThrow("state")));
    }

    public static Uri getContentUri() {
        return Uri.withAppendedPath(KssProvider.getBaseUri(), CONTENT_NAME);
    }

    /**
     * A pending value wins even when it is null, because the key is checked with containsKey
     * rather than by its value.
     */
    private Object get(String key) {
        return changedValues.containsKey(key) ? changedValues.get(key) : values.get(key);
    }

    public String getPath() {
        return (String) get("path");
    }

    public String getAccount() {
        return (String) get("account");
    }

    public long getModtime() {
        Object value = get("modtime");
        // Number covers both a Long read from the cursor and an Integer set with setInt. An absent
        // value reads as 0.
        return value == null ? 0 : ((Number) value).longValue();
    }

    public void setInt(String key, int value) {
        changedValues.put(key, value);
    }

    public void setLong(String key, long value) {
        changedValues.put(key, value);
    }

    public void setString(String key, String value) {
        changedValues.put(key, value);
    }

    /** Inserts a new row, or updates this one, with the values set since the last commit. */
    public void commitChange(ContentResolver resolver) {
        // With nothing pending, the database is not called at all.
        if (changedValues.size() == 0) {
            return;
        }
        if (id < 0) {
            Uri uri = resolver.insert(getContentUri(), changedValues);
            if (uri != null) {
                id = ContentUris.parseId(uri);
            }
        } else {
            resolver.update(ContentUris.withAppendedId(getContentUri(), id), changedValues, null, null);
        }
        values.putAll(changedValues);
        changedValues.clear();
    }
}
