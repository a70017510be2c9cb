/*
 * Creates the entities table, which holds a row for each file or folder. Besides fixed columns it
 * adds one count column and one preview column for each entry of KssEntity's type arrays, plus an
 * index on folder_id. It then seeds two rows, a root entry and a share box entry, whose folder_id
 * values refer to rows that FolderTable seeds.
 */
package cn.sybedor.android.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.sybedor.android.utils.ColumnNames;
import cn.sybedor.android.utils.TableBuilder;

final class EntityTable extends TableBuilder {
    
    EntityTable(String tableName) {
        super(tableName);
    }

    @Override
    public void onCreate(Context context, SQLiteDatabase db) {
        StringBuilder tb = new StringBuilder();
        tb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        tb.append("file_id").append(" TEXT, ");
        tb.append("folder_id").append(" INTEGER NOT NULL, ");
        tb.append("name").append(" TEXT NOT NULL, ");
        tb.append("sha1").append(" TEXT, ");
        tb.append("type").append(" INTEGER NOT NULL DEFAULT 0, ");
        // SQLite has no LONG type: the name contains none of the keywords SQLite checks for column
        // affinity, so these columns get NUMERIC affinity.
        tb.append("size").append(" LONG, ");
        tb.append("create_time").append(" LONG, ");
        tb.append("modify_time").append(" LONG, ");
        tb.append("rev").append(" TEXT, ");
        
        tb.append("extension").append(" TEXT DEFAULT '', ");
        tb.append("_count").append(" INTEGER DEFAULT 0, ");
        tb.append("file_count").append(" INTEGER DEFAULT 0, ");
        // The loop takes its length from the count array and indexes both arrays with it, so the
        // preview array must be at least as long as the count array.
        final String[] allCounts = KssEntity.TYPE_COUNT_COLUMNS;
        final String[] allPreviews = KssEntity.TYPE_PREVIEW_COLUMNS;
        for (int i = 0; i < KssEntity.TYPE_COUNT_COLUMNS.length; i++) {
            tb.append(allCounts[i]).append(" INTEGER DEFAULT 0, ");
            tb.append(allPreviews[i]).append(" TEXT, ");
        }
        
        tb.append("cache_id").append(" INTEGER, ");
        tb.append("share_state").append(" INTEGER NOT NULL DEFAULT 0, ");
        tb.append("extra").append(" TEXT");
        
        ColumnNames.createTable(db, "entities", tb.toString());
        
        ColumnNames.createIndex(db, "entities", "indexByfolder", new StringBuilder("folder_id").toString());
        
        // root folder entry
        ContentValues values = new ContentValues();
        // On a freshly created folders table, AUTOINCREMENT numbers FolderTable's inserts from 1,
        // so fid 1 is the row with a NULL parent and fid 2 the row with an empty parent.
        values.put("folder_id", 1);
        values.put("name", "");
        values.put("type", 0);
        db.insert("entities", null, values);
        
        // share box entry
        values.clear();
        values.put("folder_id", 2);
        values.put("name", "sharebox");
        values.put("type", 0);
        // A negative share_state keeps this row out of queries that use part selection 1
        // (share_state >= 0) and puts it into part selection 2 (share_state < 0) in FileRequest.
        values.put("share_state", -1);
        db.insert("entities", null, values);
    }
}
