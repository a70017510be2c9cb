/*
 * Holds one row of the localInfo table, kept in its own database file named .localInfo.db. The
 * constructors pass AbsHelperData the three column sets (int, string, long) that tell it how to
 * read and store each column. The typed getters and setters use those same column names, and
 * BUILDER supplies the table definition.
 */
package cn.sybedor.android.service.impl;

import android.database.Cursor;

import cn.sybedor.android.utils.AbsData;
import cn.sybedor.android.utils.TableBuilder;

import java.util.HashSet;
import java.util.Set;

public class LocalFile extends AbsData.AbsHelperData {
	public static final String TABLE_NAME = "localInfo";
	
	public static final String TYPE = "type";
	public static final String MODTIME = "modtime";
	public static final String PATH = "path";
	public static final String REMOTE = "remote";
	public static final String SHA1 = "sha1";
	public static final String SIZE = "size";
	
	public static final String DATABASE = "." + TABLE_NAME + ".db";
	public static final int DATABASE_VERSION = 1;
	
	public static final int TYPE_FILE = 0;
	public static final int TYPE_FOLDER = 1;
	
	private static final Set<String> COLUMN_INT; 
	private static final Set<String> COLUMN_STR; 
	private static final Set<String> COLUMN_LONG; 
	
	static {
		COLUMN_INT = new HashSet<String>();
		COLUMN_INT.add("_id");
		COLUMN_INT.add(TYPE);
		COLUMN_STR = new HashSet<String>();
		COLUMN_STR.add(PATH);
		COLUMN_STR.add(REMOTE);
		COLUMN_STR.add(SHA1);
		COLUMN_LONG = new HashSet<String>();
		COLUMN_LONG.add(MODTIME);
		COLUMN_LONG.add(SIZE);
	}
	
	public static final TableBuilder BUILDER = new LocalFileTableBuilder(TABLE_NAME);
	
	public LocalFile() {
		super(true, COLUMN_STR, COLUMN_INT, COLUMN_LONG, null);
	}
	/**
	 * Fills the object from the current row of the cursor, so the caller must position the cursor
	 * first.
	 */
	public LocalFile(Cursor c) {
		super(c, true, COLUMN_STR, COLUMN_INT, COLUMN_LONG, null);
	}
	
	public long getModTime(){
		return getLong(MODTIME);
	}
	
	public String getPath(){
		return getString(PATH);
	}
	
	public String getRemote(){
		return getString(REMOTE);
	}
	
	public String getSha1(){
		return getString(SHA1);
	}
	
	public long getSize(){
		return getLong(SIZE);
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	public void setModTime(long modtime) {
		setLong(MODTIME, modtime);
	}
	
	public void setPath(String path) {
		setString(PATH, path);
	}
	
	public void setRemote(String remote) {
		setString(REMOTE, remote);
	}
	
	public void setSha1(String sha1) {
		setString(SHA1, sha1);
	}
	
	public void setSize(long size) {
		setLong(SIZE, size);
	}
	
	/**
	 * Takes TYPE_FILE (0) or TYPE_FOLDER (1).
	 */
	public void setType(int type) {
		setInt(TYPE, type);
	}
}
