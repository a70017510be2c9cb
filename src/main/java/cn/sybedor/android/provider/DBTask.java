package cn.sybedor.android.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.sybedor.android.utils.TableBuilder2;

/**
 * One row of kss_file_task: when a sync task for (path, type, extra) last started and last
 * ended, and whether that end was a success. Types: 0 extension listing, 1 file tree, 2 shared
 * file, 3 share root, 5 file cursor, 6 share cursor.
 */
public class DBTask {

    public static final TableBuilder2 TABLE = new FileTaskTable("kss_file_task");

    /** A successful sync younger than this needs no new fetch. */
    private static final long REFRESH_INTERVAL = 60 * 1000L;

    private long id = -1;
    private final ContentValues values = new ContentValues();

    public DBTask(String path, int type, String extra) {
        values.put("path", path);
        values.put("type", type);
        values.put("extra", extra);
    }

    static Uri getContentUri() {
        return Uri.withAppendedPath(KssProvider.getBaseUri(), "file_task");
    }

    public int getInt(String key) {
        Integer value = values.getAsInteger(key);
        return value == null ? 0 : value;
    }

    public boolean isForShare() {
        int type = getInt("type");
        return type == 2 || type == 3 || type == 4 || type == 6;
    }

    /** True unless the last run succeeded within REFRESH_INTERVAL. */
    public synchronized boolean isNeedRefresh() {
        Long updated = values.getAsLong("update_time");
        return getInt("success") == 0 || updated == null
                || Math.abs(System.currentTimeMillis() - updated) > REFRESH_INTERVAL;
    }

    private void load(ContentResolver resolver) {
        if (id >= 0) {
            return;
        }
        String extra = values.getAsString("extra");
        String selection = "path=? AND type=? AND " + (extra == null ? "extra IS NULL" : "extra=?");
        String[] args = extra == null
                ? new String[] { values.getAsString("path"), values.getAsString("type") }
                : new String[] { values.getAsString("path"), values.getAsString("type"), extra };
        Cursor cursor = resolver.query(getContentUri(), null, selection, args, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                values.put("update_time", cursor.getLong(cursor.getColumnIndexOrThrow("update_time")));
                values.put("success", cursor.getInt(cursor.getColumnIndexOrThrow("success")));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void commit(ContentResolver resolver, ContentValues change) {
        if (id < 0) {
            ContentValues row = new ContentValues(values);
            row.putAll(change);
            Uri uri = resolver.insert(getContentUri(), row);
            if (uri != null) {
                id = ContentUris.parseId(uri);
            }
        } else {
            resolver.update(ContentUris.withAppendedId(getContentUri(), id), change, null, null);
        }
    }

    public synchronized void commitStart(Context context) {
        ContentResolver resolver = context.getContentResolver();
        load(resolver);
        ContentValues change = new ContentValues();
        change.put("task_time", System.currentTimeMillis());
        commit(resolver, change);
    }

    public synchronized void commitEnd(Context context, boolean success) {
        ContentResolver resolver = context.getContentResolver();
        load(resolver);
        ContentValues change = new ContentValues();
        change.put("update_time", System.currentTimeMillis());
        change.put("success", success ? 1 : 0);
        commit(resolver, change);
        values.putAll(change);
    }
}
