/*
 * Serves the share-user table through the generic single-table provider and keeps a cache map,
 * obtained from KssShareUser.getMap, in step with each write. Inserts, item deletes and item
 * updates first run the inherited SQL. Then, only when a row was affected, they mirror the change
 * into the map by row id. A custom call method drops and recreates the table inside a transaction,
 * then resets the map. Directory-wide deletes and updates are rejected because the map is changed
 * per row id parsed from the URI.
 */
package cn.sybedor.android.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;

import cn.sybedor.android.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class KssShareUserProvider extends SimpleSubProvider {
    
    private static final String LOG_TAG = "KssShareUserProvider";
    
    public static final String CALL_REBUILD_DB = "share_user_rebuild";
    
    private static final int CALL_ID_REBUILD_DB = 1;
    /**
     * Maps each supported call method name to the id that call switches on; CALL_ARRAY lists the
     * same names for getCallMathed.
     */
    private static final HashMap CALL_MAP = new HashMap();
    private static final String[] CALL_ARRAY;
    static {
        CALL_MAP.put(CALL_REBUILD_DB, CALL_ID_REBUILD_DB);
        
        CALL_ARRAY = (String[]) new ArrayList(CALL_MAP.keySet()).toArray(
                new String[CALL_MAP.size()]);
    }

    public KssShareUserProvider(KssProvider self, String authority) {
        super(self, authority, KssShareUser.class);
    }
    
    private Bundle rebuildDB() {
        SQLiteOpenHelper helper = mOpenHelper;
        final SQLiteDatabase db = helper.getWritableDatabase();       

        ShareUserMap map = KssShareUser.getMap(mResolver);
        
        db.beginTransaction();
        // If the drop or re-create throws SQLException, the transaction ends without being marked
        // successful, so the drop is rolled back; the map is reset afterwards in either case.
        try {
            db.execSQL("DROP TABLE IF EXISTS share_users");
            // helper.onCreate recreates the table on the same database, inside the open
            // transaction.
            helper.onCreate(db);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.e(LOG_TAG, "Rebuild DB failed.", e);
        } finally {
            db.endTransaction();
        }
        map.reset();
        return null;
    }
    
    @Override
    protected String[] getCallMathed() {
        return CALL_ARRAY;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = null;
        final Integer id = (Integer) CALL_MAP.get(method);
        
        switch (id) {
        case CALL_ID_REBUILD_DB:
            result = rebuildDB();
            break;
        default:
            result = super.call(method, arg, extras);
            break;
        }
        return result;
    }
    
    @Override
    public int delete(SQLiteDatabase db, int match, Uri uri, String whereClause,
            String[] whereArgs) {
        if (match == MATCH_DIR) {
            throw new IllegalArgumentException("Not support delete for URI: " + uri);
        }
        int result = super.delete(db, match, uri, whereClause, whereArgs);
        if (result > 0) {
            int thisId = (int) ContentUris.parseId(uri);
            KssShareUser.getMap(mResolver).remove(thisId);
        }
        return result;
    }

    @Override
    public Uri insert(SQLiteDatabase db, int match, Uri uri, ContentValues values) {
        Uri result = super.insert(db, match, uri, values);
        
        // result is non-null only when the inherited insert got a row id; that id and the inserted
        // values build the cached entry.
        if (result != null) {
            int thisId = (int) ContentUris.parseId(result);
            KssShareUser thisValue = new KssShareUser(thisId, values);
            KssShareUser.getMap(mResolver).put(thisValue);
        }
        return result;
    }

    @Override
    public int update(SQLiteDatabase db, int match, Uri uri, ContentValues values,
            String whereClause, String[] whereArgs) {
        if (match == MATCH_DIR) {
            throw new IllegalArgumentException("Not support update for URI: " + uri);
        }
        // s_user_id is rejected outright, so after an update the map only needs its name changed.
        if (values.containsKey("s_user_id")) {
            throw new IllegalArgumentException("Not support update userCode.");
        }
        int result = super.update(db, match, uri, values, whereClause, whereArgs);
        if (result > 0) {
            int thisId = (int) ContentUris.parseId(uri);
            // getAsString gives null when the update did not set s_user_name, and that null is
            // what reaches updateName.
            String thisValue = values.getAsString("s_user_name");
            KssShareUser.getMap(mResolver).updateName(thisId, thisValue);
        }
        return result;
    }
}
