/*
 * A table builder whose onCreate creates the thumbInfo table. The table has an autoincrement id, a
 * unique non-null sha1 and an access_time that defaults to 0.
 */
package cn.sybedor.android.service.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.sybedor.android.utils.ColumnNames;
import cn.sybedor.android.utils.TableBuilder;

final class ThumbInfoTable extends TableBuilder {
	
	ThumbInfoTable(String tableName){
		super(tableName);
	}
	
	@Override
	public void onCreate(Context context, SQLiteDatabase db) {
		StringBuilder statment = new StringBuilder();
		statment.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		// UNIQUE makes SQLite reject a second row with the same sha1.
		statment.append("sha1").append(" TEXT NOT NULL UNIQUE, ");
		statment.append("access_time").append(" LONG NOT NULL DEFAULT 0");
		
		ColumnNames.createTable(db, "thumbInfo", statment.toString());
	}
}
