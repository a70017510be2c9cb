/*
 * Checks what TransTableHelper does with an existing sybedor_trans table when DatabaseHelper opens
 * that database at version 3. upgradeFrom writes a minimal two-column table holding one row,
 * stamps it with an old version, closes it, and reopens it through DatabaseHelper so that
 * getWritableDatabase runs the upgrade. From version 2 the row survives and exe_count is added;
 * from version 1 the table comes back empty with its full set of columns.
 */
package cn.sybedor.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import cn.sybedor.android.utils.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On a version change TransTableHelper upgrades a sybedor_trans it can upgrade, keeping its rows,
 * and one it can't is dropped and rebuilt.
 */
@RunWith(RobolectricTestRunner.class)
public class TableSchemaTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> cols = new ArrayList<String>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext())
            cols.add(c.getString(1));
        c.close();
        return cols;
    }

    private static long count(SQLiteDatabase db, String table) {
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        return n;
    }


    /** A sybedor_trans of the given old version, without exe_count, holding one row. */
    private SQLiteDatabase upgradeFrom(String name, int version) {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath(name), null);
        old.execSQL("CREATE TABLE sybedor_trans (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER)");
        old.execSQL("INSERT INTO sybedor_trans (type) VALUES (1000)");
        // The upgrade path the helper takes depends on this stored version.
        old.setVersion(version);
        // Closed so the helper opens the file afresh.
        old.close();
        // getWritableDatabase is the call that triggers the upgrade; the caller must close the
        // database it returns.
        return new DatabaseHelper(ctx, name, 3, new TransTableHelper("sybedor_trans"))
                .getWritableDatabase();
    }

    @Test
    public void upgradeKeepsATableItsBuilderCanUpgrade() {
        SQLiteDatabase db = upgradeFrom("v2.db", 2);
        assertEquals(1, count(db, "sybedor_trans"));
        assertTrue(columns(db, "sybedor_trans").contains("exe_count"));
        db.close();
    }

    @Test
    public void upgradeRebuildsATableItsBuilderCannot() {
        SQLiteDatabase db = upgradeFrom("v1.db", 1);
        assertEquals(0, count(db, "sybedor_trans"));
        // 22 is the column count of the table as rebuilt, compared with the two columns written
        // above.
        assertEquals(22, columns(db, "sybedor_trans").size());
        db.close();
    }
}
