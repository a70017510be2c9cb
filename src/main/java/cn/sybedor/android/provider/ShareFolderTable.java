/*
 * Creates share_folders with an auto-increment row id and text columns for owner id, name and
 * server path. No column is unique, so the same folder may appear in more than one row.
 */
package cn.sybedor.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.sybedor.android.utils.ColumnNames;
import cn.sybedor.android.utils.TableBuilder;

/**
 * share_folders: each folder shared with the account, by its owner's id, its name under the
 * owner's share folder and its server path.
 */
final class ShareFolderTable extends TableBuilder {

    ShareFolderTable(String tableName) {
        super(tableName);
    }

    @Override
    public void onCreate(Context context, SQLiteDatabase db) {
        ColumnNames.createTable(db, KssShareFolder.TABLE_NAME,
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, s_user_id TEXT, name TEXT, path TEXT");
    }
}
