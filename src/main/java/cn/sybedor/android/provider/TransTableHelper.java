/*
 * Defines the sybedor_trans table. It creates the table with an autoincrement key plus integer,
 * long and text columns for state, sizes, speed, paths, sha1 and tag, and alters tables from older
 * schema versions.
 */
package cn.sybedor.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.sybedor.android.utils.ColumnNames;
import cn.sybedor.android.utils.TableBuilder;

final class TransTableHelper extends TableBuilder {
	
	TransTableHelper(String tableName) {
		super(tableName);
	}

	@Override
	public void onCreate(Context context, SQLiteDatabase db) {
		final StringBuilder sb = new StringBuilder();
		sb
			.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
			.append("type").append(" INTEGER, ")
			.append("category").append(" INTEGER, ")
			.append("level").append(" INTEGER, ")
			.append("file_type").append(" INTEGER, ")
			.append("p_id").append(" INTEGER, ")
			.append("r_id").append(" INTEGER, ")
			.append("state").append(" INTEGER, ")
			.append("error").append(" INTEGER, ")
			.append("wait_type").append(" INTEGER, ")
			.append("net_type").append(" INTEGER, ")
			.append("exe_count").append(" INTEGER, ")
			.append("cur_size").append(" LONG, ")
			.append("total_size").append(" LONG, ")
			.append("speed").append(" LONG, ")
			.append("finish_time").append(" LONG, ")
			.append("account").append(" TEXT, ")
			.append("local").append(" TEXT, ")
			.append("remote").append(" TEXT, ")
			.append("name").append(" TEXT, ")
			.append("sha1").append(" TEXT, ")
			.append("tag").append(" TEXT");
		// exe_count is part of this schema, so freshly created tables already have the column that
		// onUpgrade adds to older ones.
		ColumnNames.createTable(db, "sybedor_trans", sb.toString());
		
	}

	@Override
	public boolean onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// Version 1 gets no ALTER and makes the method return false; only versions 2 and later
		// return true.
		if (oldVersion == 1) {
			return false;
		}
		// Only version 2 reaches this ALTER, so upgrading from 2 adds exe_count, while version 3
		// and later go straight to returning true.
		if (oldVersion < 3) {
			db.execSQL("ALTER TABLE sybedor_trans ADD COLUMN exe_count INT");
		}

		return true;
	}
	
}
