/*
 * Holds one share_users row as its row id and a private copy of its column values. It also gives
 * the table's content URI and the process-wide ShareUserMap cache. updateUser writes a name to the
 * provider, and then to the held values, only when the name differs.
 */
package cn.sybedor.android.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import cn.sybedor.android.utils.TableBuilder2;

/**
 * One row of share_users: a user sharing folders with the account (s_user_id is the server's
 * id, s_user_name the name its folder under the share root takes).
 */
public class KssShareUser implements BaseColumns {

    public static final String DATABASE = "kss_share_user.db";
    public static final int DATABASE_VERSION = 1;
    public static final String TABLE_NAME = "share_users";
    public static final String CONTENT_NAME = "share_user";
    public static final TableBuilder2 BUILDER = new ShareUserTable(TABLE_NAME);

    /**
     * Created by getMap with the first resolver passed; later resolvers are ignored.
     */
    private static ShareUserMap sMap;

    private final int id;
    private final ContentValues values;

    public KssShareUser(int id, ContentValues values) {
        this.id = id;
        // Copied so later changes the caller makes to its ContentValues don't reach this row.
        this.values = new ContentValues(values);
    }

    public static Uri getContentUri() {
        return Uri.withAppendedPath(KssProvider.getBaseUri(), CONTENT_NAME);
    }

    public static synchronized ShareUserMap getMap(ContentResolver resolver) {
        if (sMap == null) {
            sMap = new ShareUserMap(resolver);
        }
        return sMap;
    }

    public int getId() {
        return id;
    }

    public Uri getUri() {
        // An id of 0 or below marks a row that isn't stored, and it gives no URI.
        return id > 0 ? ContentUris.withAppendedId(getContentUri(), id) : null;
    }

    public String getString(String key) {
        return values.getAsString(key);
    }

    public Object get(String key) {
        return values.get(key);
    }

    /** Renames the user; its id can't change. */
    public void updateUser(ContentResolver resolver, String name, String userId) {
        // TextUtils.equals treats two nulls as equal, so setting a null name on a row that has
        // none writes nothing.
        if (!android.text.TextUtils.equals(name, getString("s_user_name"))) {
            ContentValues change = new ContentValues();
            change.put("s_user_name", name);
            resolver.update(getUri(), change, null, null);
            // The held values change only after the provider update returns; the ShareUserMap
            // cache isn't touched here.
            values.put("s_user_name", name);
        }
    }
}
