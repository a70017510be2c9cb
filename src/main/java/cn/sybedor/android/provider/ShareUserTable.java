/*
 * Creates share_users with an auto-increment row id, the server user id as UNIQUE text, and the
 * user's name. A second row with the same server id is rejected by the constraint.
 */
package cn.sybedor.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.sybedor.android.utils.ColumnNames;
import cn.sybedor.android.utils.TableBuilder;

/**
 * share_users: the users who share folders with the account, by their server id.
 */
final class ShareUserTable extends TableBuilder {

    ShareUserTable(String tableName) {
        super(tableName);
    }

    @Override
    public void onCreate(Context context, SQLiteDatabase db) {
        ColumnNames.createTable(db, KssShareUser.TABLE_NAME,
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, s_user_id TEXT UNIQUE, s_user_name TEXT");
    }
}
