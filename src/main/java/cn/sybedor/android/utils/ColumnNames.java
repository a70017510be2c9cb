/*
 * Static helpers that paste table, index and column names into SQL text, and that combine
 * selections and their argument arrays; several methods are other names for one builder.
 */
package cn.sybedor.android.utils;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

/**
 * Builds table statements and WHERE clauses.
 */
public final class ColumnNames {

    private ColumnNames() {
    }

    public static void createTable(SQLiteDatabase db, String table, String columns) {
        // IF NOT EXISTS makes a repeated call do nothing.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + columns + ")");
    }

    public static void createIndex(SQLiteDatabase db, String table, String index, String columns) {
        db.execSQL("CREATE INDEX IF NOT EXISTS " + index + " ON " + table + " (" + columns + ")");
    }

    /**
     * conflict is one of SQLiteDatabase.CONFLICT_*; returns the row id, or -1.
     */
    public static long insert(SQLiteDatabase db, String table, String nullColumnHack,
            ContentValues values, int conflict) {
        // Returns -1 when the insert failed.
        return db.insertWithOnConflict(table, nullColumnHack, values, conflict);
    }

    /**
     * "(a) AND (b)"; an empty or null side is left out.
     */
    public static String and(String a, String b) {
        return DatabaseUtils.concatenateWhere(a, b);
    }

    public static String concatWhere(String a, String b) {
        return and(a, b);
    }

    /**
     * "(a) OR (b)"; an empty or null side is left out.
     */
    public static String or(String a, String b) {
        // or("a=1", "") gives "a=1"; or("a=1", "b=2") gives "(a=1) OR (b=2)".
        if (TextUtils.isEmpty(a))
            return b;
        if (TextUtils.isEmpty(b))
            return a;
        return "(" + a + ") OR (" + b + ")";
    }

    /**
     * "column=?".
     */
    public static String where(String column) {
        // Each such clause needs one selection argument: where("state") gives "state=?".
        return column + "=?";
    }

    public static String columnEquals(String column) {
        return where(column);
    }

    public static String whereEquals(String column) {
        return where(column);
    }

    public static String buildWhere(String column) {
        return where(column);
    }

    public static String format(String format, String[] args) {
        // The cast spreads args as the format's arguments instead of passing the array as a single
        // argument.
        return String.format(format, (Object[]) args);
    }

    /**
     * a's items followed by b's; null when both are null.
     */
    public static String[] concat(String[] a, String[] b) {
        // A null b returns a as it is; otherwise appendSelectionArgs, which gives b when a is
        // null: {"1"} and {"2"} give {"1", "2"}.
        return b == null ? a : DatabaseUtils.appendSelectionArgs(a, b);
    }
}
