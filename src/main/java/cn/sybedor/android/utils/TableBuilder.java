package cn.sybedor.android.utils;

import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the table builders: holds the table's name; a builder that doesn't override onUpgrade
 * gets its table dropped and created anew on a version change.
 */
public abstract class TableBuilder implements TableBuilder2 {

    private final String mTableName;

    public TableBuilder(String tableName) {
        mTableName = tableName;
    }

    @Override
    public String getTableName() {
        return mTableName;
    }

    @Override
    public boolean onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        return false;
    }
}
