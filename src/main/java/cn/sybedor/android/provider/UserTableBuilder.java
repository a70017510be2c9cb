/*
 * Creates the kss_user table: one row per unique account. Each row holds its root, two token and
 * secret pairs, the user's id and name, quota figures, the last login time and contact details.
 */
package cn.sybedor.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.sybedor.android.utils.ColumnNames;
import cn.sybedor.android.utils.TableBuilder;

/**
 * kss_user: one row per account, with the columns KssUser(Cursor) reads.
 */
final class UserTableBuilder extends TableBuilder {

    UserTableBuilder() {
        super(KssUser.TABLE_NAME);
    }

    @Override
    public void onCreate(Context context, SQLiteDatabase db) {
        // Columns are joined with ", " and the last has none, since a trailing comma would break
        // the CREATE TABLE statement.
        StringBuilder tb = new StringBuilder();
        tb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        tb.append("account").append(" TEXT UNIQUE, ");
        tb.append("root").append(" TEXT, ");
        tb.append("cus_token").append(" TEXT, ");
        tb.append("cus_secret").append(" TEXT, ");
        tb.append("token").append(" TEXT, ");
        tb.append("secret").append(" TEXT, ");
        // In SQLite, LONG gives NUMERIC affinity, and these columns read -1 in a row inserted
        // without them.
        tb.append("token_time").append(" LONG DEFAULT -1, ");
        tb.append("user_id").append(" LONG DEFAULT -1, ");
        tb.append("user_name").append(" TEXT, ");
        tb.append("max_file_size").append(" LONG DEFAULT -1, ");
        tb.append("quota_total").append(" LONG DEFAULT -1, ");
        tb.append("quota_used").append(" LONG DEFAULT -1, ");
        tb.append("quota_recycled").append(" LONG DEFAULT -1, ");
        tb.append("last_login_date").append(" LONG DEFAULT -1, ");
        tb.append("phone_number").append(" TEXT, ");
        tb.append("e_mail").append(" TEXT");
        ColumnNames.createTable(db, KssUser.TABLE_NAME, tb.toString());
    }
}
