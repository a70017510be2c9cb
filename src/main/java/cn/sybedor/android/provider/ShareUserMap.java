/*
 * Caches share_users rows as KssShareUser objects keyed by row id. The read methods and put call
 * load() first, which fills the map once from the provider. put, remove and updateName change only
 * the cache, while addUser writes only to the provider. A user added with addUser therefore shows
 * in a loaded cache only after put or after reset().
 */
package cn.sybedor.android.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * Cache of share_users by row id, loaded on first use and after reset(). The provider keeps it in
 * step with each write.
 */
public class ShareUserMap {
    private final ContentResolver mResolver;
    private final HashMap<Integer, KssShareUser> mUsers = new HashMap<Integer, KssShareUser>();
    private boolean mLoaded;

    ShareUserMap(ContentResolver resolver) {
        mResolver = resolver;
    }

    private void load() {
        if (mLoaded) {
            return;
        }
        // Set before the query, so a failed or empty read isn't retried until reset().
        mLoaded = true;
        Cursor cursor = mResolver.query(KssShareUser.getContentUri(), null, null, null, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                // getColumnIndexOrThrow throws if the provider's cursor lacks the column.
                values.put("s_user_id", cursor.getString(cursor.getColumnIndexOrThrow("s_user_id")));
                values.put("s_user_name", cursor.getString(cursor.getColumnIndexOrThrow("s_user_name")));
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                mUsers.put(id, new KssShareUser(id, values));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public synchronized void reset() {
        mUsers.clear();
        mLoaded = false;
    }

    public synchronized void put(KssShareUser user) {
        load();
        // The given user replaces any cached row with the same id.
        mUsers.put(user.getId(), user);
    }

    public synchronized void remove(int id) {
        // remove and updateName don't call load(). Before the first load they change nothing, and
        // the next load reads the table as stored.
        mUsers.remove(id);
    }

    public synchronized void updateName(int id, String name) {
        KssShareUser user = mUsers.get(id);
        if (user != null) {
            ContentValues values = new ContentValues();
            values.put("s_user_id", user.getString("s_user_id"));
            values.put("s_user_name", name);
            // Builds a new object rather than changing the cached one; only s_user_id and the new
            // name are kept.
            mUsers.put(id, new KssShareUser(id, values));
        }
    }

    /** The row id of the user with this name, or -1. */
    public synchronized int findId(String name) {
        load();
        // Iteration follows HashMap order, so which row wins among duplicate names isn't fixed.
        for (KssShareUser user : mUsers.values()) {
            if (TextUtils.equals(name, user.getString("s_user_name"))) {
                return user.getId();
            }
        }
        return -1;
    }

    public synchronized KssShareUser getUserRow(int id) {
        load();
        return mUsers.get(id);
    }

    /** A copy, keyed by s_user_id. */
    public synchronized HashMap getUsers() {
        load();
        // A new map on each call, but its KssShareUser objects are the cached ones. s_user_id is
        // UNIQUE in the table, so rows read from it don't collide here.
        HashMap result = new HashMap();
        for (KssShareUser user : mUsers.values()) {
            result.put(user.getString("s_user_id"), user);
        }
        return result;
    }

    /** Stores a user and returns its row id, or -1. */
    public int addUser(String name, String userId) {
        ContentValues values = new ContentValues();
        values.put("s_user_id", userId);
        values.put("s_user_name", name);
        Uri uri = mResolver.insert(KssShareUser.getContentUri(), values);
        // parseId reads the id from the end of the returned URI; a null URI from a failed insert
        // gives -1.
        return uri == null ? -1 : (int) ContentUris.parseId(uri);
    }
}
