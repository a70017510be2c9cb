package cn.sybedor.android.utils;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Inserts rows into one table of an open database.
 */
public class SimpleTableBuilder {

    private final SQLiteDatabase mDb;
    private final String mTable;

    public SimpleTableBuilder(SQLiteDatabase db, String table) {
        mDb = db;
        mTable = table;
    }

    /**
     * The new row's id, or -1 when the insert failed.
     */
    public long insert(ContentValues values) {
        return mDb.insert(mTable, null, values);
    }
}
