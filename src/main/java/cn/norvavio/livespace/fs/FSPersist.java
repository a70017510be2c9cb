/*
 * Stores DirEntry records in one SQLite table and reads them back. open() must run first: it
 * creates the helper and the writable database that every other method uses through mDB, and
 * close() releases both. insert writes one row per entry. readAll wraps a cursor over every row in
 * SQLiteIterator, whose get() rebuilds a DirEntry or returns null for a row missing a required
 * field. Any schema version change drops and recreates the table, discarding stored rows.
 */
package cn.norvavio.livespace.fs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FSPersist
{
	private final static String TAG = "FSPersist";
	
	public static final String DB_NAME = "livespacev1";
	public static final String TABLE_NAME = "fsbuffer1";
	public static final int DB_VERSION = 2;
	
	final	Context mContext;
	SQLiteConnection mConnection;
	SQLiteDatabase mDB;
	
	public FSPersist(Context ctx){
		this.mContext = ctx;
	}	
	
	/**
	 * fileId is the primary key, so inserting an already stored fileId fails for that row;
	 * SQLiteDatabase.insert reports this by returning -1 rather than throwing.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME+" ("+
			"fileId\t\tTEXT PRIMARY KEY," +
			"parent\t\tTEXT," +
			"name\t\tTEXT," +
			"type\t\tTEXT," +
			"size\t\tINT," +
			"sha1\t\tTEXT," +
			"modifyTime\tTEXT," +
			"shareType\tINT" +
			");";
	
	public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
	
	public FSPersist open(){
		mConnection = new SQLiteConnection(this.mContext);
		mDB =  mConnection.getWritableDatabase();
		return this;
	}
	
	void close(){
		if (mConnection != null){
			mConnection.close();
			mConnection = null;			
		}
		if(mDB != null){
			mDB.close();
			mDB = null;
	}}
	/**
	 * Looks up sqlite_master for a table of this name; any matching row means the table exists.
	 */
	public boolean isTableExits(){
		String sql="SELECT name FROM sqlite_master where type='table' and name = '"+TABLE_NAME+"'";
		Cursor c = mDB.rawQuery(sql, null);
		int xcount = c.getCount();
		boolean result = false;
		if 	(xcount != 0)	{
			result = true;
		}
		c.close();		
		return result;
	}
	
	/**
	 * The cursor starts before the first row, so callers must call next() before each get() and
	 * close the iterator when done.
	 */
	SQLiteIterator readAll() 	{
		String Columns[] = new String[] {"fileId","parent","name","type","size","sha1","modifyTime","shareType"};
		Cursor c = mDB.query(TABLE_NAME,Columns,null,null,null,null,null);
		
		if (c==null)
		{
			return null;
		}else {
			return new SQLiteIterator(c);
		}
	}
	
	/**
	 * Dropping and recreating both empties the table and restores the current schema.
	 */
	void clear() 	{
		mDB.execSQL(DROP_TABLE);
		mDB.execSQL(CREATE_TABLE);
	}

	void insert(DirEntry entry)
	{
		ContentValues record = new ContentValues();
		record.put("fileId", entry.fileId);
		record.put("parent", entry.parent);
		record.put("name", entry.name);
		// type and shareType are stored as their enum toString text, which SQLiteIterator.get
		// compares against to rebuild them. modifyTime goes through FSUtil.formatDate and is read
		// back with FSUtil.parseDate.
		record.put("type", entry.type.toString());
		record.put("size", entry.size);
		record.put("sha1", entry.sha1);
		record.put("modifyTime", FSUtil.formatDate(entry.modifyTime));
		record.put("shareType", entry.shareType.toString());
		mDB.insert(TABLE_NAME, null, record);
	}
	
	private static class SQLiteConnection	extends SQLiteOpenHelper	{
		SQLiteConnection(Context ctx)	{
			super(ctx,DB_NAME,null,DB_VERSION);			
		}
		
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(CREATE_TABLE);
		}
		/**
		 * Any version change drops the table, so buffered entries are lost and must be stored
		 * again.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{			
			db.execSQL(DROP_TABLE);
			onCreate(db);
		}
	}
	
	public static class SQLiteIterator
	{
		Cursor mCursor;
		public SQLiteIterator(Cursor c)
		{
			mCursor = c;
		}
		
		public void close()
		{
			if(mCursor!=null){
				mCursor.deactivate();
				mCursor.close();
			}
		}
		
		public boolean next()
		{
			return mCursor.moveToNext();
		}
		
		public DirEntry get()
		{
			DirEntry entry = new DirEntry();
			entry.fileId = get("fileId");
			entry.parent = get("parent");
			entry.name = get("name");
			entry.sha1 = get("sha1");
			
			// A row missing fileId, parent, name, type, size or a parsable modifyTime yields null,
			// so callers must skip null entries.
			if (entry.fileId==null||entry.parent==null||entry.name==null)	{
				return null;
			}
			String temp = get("type");
			if (temp==null)	{
				return null;
			}
			if	(temp.equals(FileType.FILE.toString())){
				entry.type = FileType.FILE;
			}else if (temp.equals(FileType.FOLDER.toString())){
				entry.type = FileType.FOLDER;
			}else{
				// Any type text other than FILE or FOLDER becomes DELETED.
				entry.type = FileType.DELETED;
			}
			
			temp = get("size");
			if(temp==null){
				return null;
			}
			// Size text that is not a number makes parseInt throw NumberFormatException.
			entry.size = Integer.parseInt(temp);
			
			temp = get("modifyTime");
			if	(temp==null){
				return null;
			}
			entry.modifyTime = FSUtil.parseDate(temp);
			if	(entry.modifyTime==null){
				return null;
			}
			// A null or unrecognised shareType keeps the ShareNone value set by the DirEntry
			// constructor.
			temp = get("shareType");
			if(temp==null){
				return entry;
			}
			if 	(temp.equals(ShareType.ShareNone.toString())){
				entry.shareType = ShareType.ShareNone;
			}else if (temp.equals(ShareType.ShareIn.toString())){
				entry.shareType = ShareType.ShareIn;
			}else if (temp.equals(ShareType.ShareOut.toString())){
				entry.shareType = ShareType.ShareOut;
			}
			return entry;
		}
		
		private String get(String strKey)
		{
			return mCursor.getString(mCursor.getColumnIndexOrThrow(strKey));
		}
	}

}
