/*
 * Creates the t_filediff table, which stores a path, account, modification time, transfer id and
 * state for each row, and brings older schemas up to date.
 */
package cn.sybedor.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.sybedor.android.utils.ColumnNames;
import cn.sybedor.android.utils.TableBuilder;

final class FileDiffTable extends TableBuilder {
    
    FileDiffTable(String tableName) {
        super(tableName);
    }

    @Override
    public void onCreate(Context context, SQLiteDatabase db) {
        StringBuilder tb = new StringBuilder();
        tb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        tb.append("path").append(" TEXT, ");
        tb.append("account").append(" TEXT, ");
        tb.append("modtime").append(" LONG, ");
        tb.append("trans_id").append(" INT, ");
        tb.append("state").append(" INT");
        
        ColumnNames.createTable(db, "t_filediff", tb.toString());
    }
    
    @Override
    public boolean onUpgrade(SQLiteDatabase db, int oldVersion,
            int newVersion) {
        boolean result = true;
        // Old version 1 takes no step and returns false to the TableBuilder caller. Any other
        // version below 3, such as 2, only gains the trans_id column. Version 3 and later need
        // nothing and return true.
        switch (oldVersion) {
        case 1:
            result = false;
            break;
        default:
            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE t_filediff ADD COLUMN trans_id INT");
            }
            break;
        }
        return result;
    }
}
