package cn.sybedor.android.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * One table of a database: DatabaseHelper and SqliteHelper create and upgrade their tables
 * through these.
 */
public interface TableBuilder2 {

    String getTableName();

    void onCreate(Context context, SQLiteDatabase db);

    /**
     * Brings the table from oldVersion to newVersion; false means it can't, and the table is then
     * dropped and created anew.
     */
    boolean onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
