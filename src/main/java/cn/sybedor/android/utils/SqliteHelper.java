package cn.sybedor.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * A DatabaseHelper on a database file at a given path (its folder is made when missing), with
 * the plain calls on it.
 */
public class SqliteHelper extends DatabaseHelper {

    private final File mFile;

    public SqliteHelper(Context context, File dbFile, int version, TableBuilder2[] builders) {
        super(context, dbFile.getAbsolutePath(), version, builders);
        mFile = dbFile;
    }

    private SQLiteDatabase open() {
        mFile.getAbsoluteFile().getParentFile().mkdirs();
        return getWritableDatabase();
    }

    public int delete(String table, String where, String[] whereArgs) {
        return open().delete(table, where, whereArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return open().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public void execSQL(String sql) {
        open().execSQL(sql);
    }
}
