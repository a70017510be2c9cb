/*
 * onCreate builds the column definition list for the kss_file_task table: an autoincrement _id, a
 * required path, then type, extra, two time columns and a success flag, the numeric ones with
 * defaults. It hands that list to ColumnNames.createTable.
 */
package cn.sybedor.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.sybedor.android.utils.ColumnNames;
import cn.sybedor.android.utils.TableBuilder;

final class FileTaskTable extends TableBuilder {
	FileTaskTable(String table) {
		super(table);
	}
	
	@Override
	public void onCreate(Context context, SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append("path").append(" TEXT NOT NULL, ");
		
		sb.append("type").append(" INTEGER NOT NULL DEFAULT 1, ");
		sb.append("extra").append(" TEXT, ");
		
		sb.append("update_time").append(" LONG NOT NULL DEFAULT 0, ");
		sb.append("task_time").append(" LONG NOT NULL DEFAULT 0, ");
		
		sb.append("success").append(" INTEGER NOT NULL DEFAULT 0");
		
		ColumnNames.createTable(db, "kss_file_task", sb.toString());
	}
	
}
