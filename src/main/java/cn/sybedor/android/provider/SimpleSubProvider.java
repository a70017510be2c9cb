/*
 * Serves one SQLite table under one content name on behalf of a content provider. The constructor
 * reads the database name, version, table name, builder, content name and id column from public
 * static fields of a given class. registerMatch assigns a directory code and an item code, and
 * registerSQLiteOpenHelper binds one shared helper to both. query, insert, delete and update then
 * run against that table, narrowing item URIs to the row whose id ends the URI. Subclasses
 * override these operations to add checks or side effects around them.
 */
package cn.sybedor.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.SparseArray;

import cn.sybedor.android.utils.ColumnNames;
import cn.sybedor.android.utils.DatabaseHelper;
import cn.sybedor.android.utils.TableBuilder2;

public class SimpleSubProvider extends ProviderDelegate {
    
    protected final String DATABASE;
    protected final int DATABASE_VERSION;
    protected final String TABLE_NAME;
    protected final TableBuilder2 BUILDER;
    protected final String CONTENT_NAME;
    
    protected final String _ID;
    
    protected DatabaseHelper mOpenHelper;
    /**
     * Set by registerMatch; until then both are 0.
     */
    protected int MATCH_DIR;
    protected int MATCH_ITEM;
    
    public SimpleSubProvider(ContentProvider self, String authority, 
            Class classInfo) {
        super(self, authority);
        // The table definition is read from the public static fields of the target class.
        try {
            DATABASE = (String) classInfo.getField("DATABASE").get(null);
            DATABASE_VERSION = classInfo.getField("DATABASE_VERSION").getInt(null);
            TABLE_NAME = (String) classInfo.getField("TABLE_NAME").get(null);
            BUILDER = (TableBuilder2) classInfo.getField("BUILDER").get(null);
            CONTENT_NAME = (String) classInfo.getField("CONTENT_NAME").get(null);
            _ID = (String) classInfo.getField("_ID").get(null);
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "Target class should define DATABASE, DATABASE_VERSION, TABLE_NAME, BUILDER, CONTENT_NAME & _ID");
        }
    }
    
    @Override
    protected int registerMatch(UriMatcher matcher, int start) {
        // Two consecutive codes are taken from start and the count, 2, is returned; for example,
        // start 5 gives MATCH_DIR 5 for the content name and MATCH_ITEM 6 for the content name
        // plus a numeric id.
        int cur = start;
        MATCH_DIR = cur++;
        MATCH_ITEM = cur++;
        matcher.addURI(mAuthority, CONTENT_NAME, MATCH_DIR);
        matcher.addURI(mAuthority, CONTENT_NAME + "/#", MATCH_ITEM);
        return cur - start;
    }

    @Override
    protected void registerSQLiteOpenHelper(SparseArray map) {
        // Keys the helper by MATCH_DIR and MATCH_ITEM, so registerMatch has to run first; the
        // helper is created once and reused until shutdown.
        if (mOpenHelper == null) {
            mOpenHelper = new DatabaseHelper(
                    mContext, DATABASE, DATABASE_VERSION, BUILDER);
        }
        map.put(MATCH_DIR, mOpenHelper);
        map.put(MATCH_ITEM, mOpenHelper);
    }

    @Override
    protected void shutdown() {
        if (mOpenHelper != null) {
            mOpenHelper.close();
            // Nulling it lets a later registerSQLiteOpenHelper create a fresh helper.
            mOpenHelper = null;
        }
    }

    @Override
    public String getType(Uri uri, int match) {
        if (match == MATCH_DIR) {
            return DIR_BASE_TYPE + "." + CONTENT_NAME;
        }
        return ITEM_BASE_TYPE + "." + CONTENT_NAME;
    }
    
    @Override
    public Cursor query(SQLiteDatabase db, int match, Uri uri, 
            String[] projection, String selection, String[] selectionArgs, String sort) {
        String sel = selection;
        if (match == MATCH_ITEM) {
            long id = ContentUris.parseId(uri);
            // The id from the URI is joined to any caller selection through
            // ColumnNames.concatWhere; a URI ending in /7 adds the condition _ID column = 7.
            sel = ColumnNames.concatWhere(_ID + "=" + id, selection);
        }
        
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        query.setTables(TABLE_NAME);
        
        final Cursor result = query.query(db, projection, sel, selectionArgs, null, null, sort);
        return result;
    }

    @Override
    public Uri insert(SQLiteDatabase db, int match, Uri uri, ContentValues values) {
        // Only directory URIs accept inserts, because the row id comes from the database.
        if (match == MATCH_ITEM) {
            throw new IllegalArgumentException(
                    "Not support insert for URI: " + uri);
        }
        Uri result = null;
        
        // replace inserts the row or, when it conflicts with an existing row on a unique
        // constraint, replaces that row; -1 on error leaves result null.
        final long rowId = db.replace(TABLE_NAME, null, values);
        if (rowId > 0) {
            result = ContentUris.withAppendedId(uri, rowId);
        }
        
        return result;
    }

    @Override
    public int delete(SQLiteDatabase db, int match, Uri uri, String whereClause,
            String[] whereArgs) {
        String where = whereClause;
        // Item URIs add the row id to the where clause in the same way query does.
        if (match == MATCH_ITEM) {
            long id = ContentUris.parseId(uri);
            where = ColumnNames.concatWhere(_ID + "=" + id, whereClause);
        }
        return db.delete(TABLE_NAME, where, whereArgs);
    }

    @Override
    public int update(SQLiteDatabase db, int match, Uri uri, ContentValues values, 
            String whereClause, String[] whereArgs) {
        String where = whereClause;
        if (match == MATCH_ITEM) {
            long id = ContentUris.parseId(uri);
            where = ColumnNames.concatWhere(_ID + "=" + id, whereClause);
        }
        // Returns the number of rows changed, which subclasses check before touching their caches.
        return db.update(TABLE_NAME, values, where, whereArgs);
    }
}
