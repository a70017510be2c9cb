/*
 * Creates the folders table, which maps each unique parent path string to an auto-numbered fid. It
 * seeds three rows: a NULL parent, an empty parent and the share root path.
 */
package cn.sybedor.android.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.sybedor.android.utils.ColumnNames;
import cn.sybedor.android.utils.TableBuilder;

final class FolderTable extends TableBuilder {
    
    FolderTable(String tableName) {
        super(tableName);
    }

    @Override
    public void onCreate(Context context, SQLiteDatabase db) {
        StringBuilder tb = new StringBuilder();
        tb.append("fid").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        // UNIQUE makes an insert with an existing parent value fail, while SQLite still allows
        // more than one NULL.
        tb.append("parent").append(" TEXT UNIQUE");
        ColumnNames.createTable(db, "folders", tb.toString());
        ContentValues values = new ContentValues();
        // On a fresh table these inserts get fids 1, 2 and 3, and the entities seed rows use 1 and
        // 2.
        values.putNull("parent");
        db.insert("folders", null, values);
        
        values.clear();
        values.put("parent", "");
        db.insert("folders", null, values);
        
        values.clear();
        values.put("parent", KssFolder.getShareRoot());
        db.insert("folders", null, values);
    }
}
