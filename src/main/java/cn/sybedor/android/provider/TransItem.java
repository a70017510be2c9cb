/*
 * Holds one transfer record, upload or download, as named column values kept by AbsData, with
 * typed getters and setters over those columns. Three static name sets say which columns are ints,
 * longs and strings. They are passed to the AbsData constructors and also drive the Parcelable
 * form: every int column, then every long, then every string, read back in the same order. getSql
 * turns a filter into an SQL where clause, and match applies the same filter to one loaded item.
 */
package cn.sybedor.android.provider;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.sybedor.android.utils.AbsData;
import cn.sybedor.android.utils.TableBuilder2;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.util.LangUtils;

/**
 * One row of the sybedor_trans table. Each column is typed by which of the three sets holds it,
 * and those sets also fix the parcel layout.
 */
public class TransItem extends AbsData implements Parcelable {
	public static final String TABLE_NAME = "sybedor_trans";
	public static final int DB_VERSION = 3;
	
	// Type
	public static final String TYPE = "type";
	public static final int TYPE_UPLOAD = 1000;
	public static final int TYPE_DOWNLOAD = 1001;
	
	// Category
	public static final String CATEGORY = "category";
	public static final int CAT_OPEN = 0x00000001;
	public static final int CAT_INTEVAL = 1000000;
	/**
	 * Works out to 1000001: 1000000 is even, so OR-ing in 1 adds exactly one.
	 */
	public static final int CAT_BACKGROUND = CAT_INTEVAL | 0x0001;
	public static final int CAT_BACKUP = 2000001;
	
	public static final String LEVEL = "level";
	
	// File type
	public static final String FILE_TYPE = "file_type";
	public static final int FILE_TYPE_FILE = 3000;
	public static final int FILE_TYPE_FOLDER = 3001;
	
	public static final String P_ID = "p_id";
	public static final String R_ID = "r_id";
	public static final String ACCOUNT = "account";
	public static final String LOCAL = "local";
	public static final String REMOTE = "remote";
	public static final String NAME = "name";
	public static final String TAG = "tag";
	public static final String SHA1 = "sha1";
	
	public static final String STATE = "state";
	public static final int STATE_WAITING = 4000;
	public static final int STATE_RUNNING = 4001;
	public static final int STATE_PAUSED = 4002;
	public static final int STATE_SUCCESS = 4003;
	public static final int STATE_FAIL = 4004;
	
	public static final String ERROR = "error";
	
	public static final String WAIT_TYPE = "wait_type";
	public static final int WAIT_EXECUTOR = 5000;
	public static final int WAIT_NET = 5001;
	public static final int WAIT_SDCARD = 5002;
	public static final int WAIT_LOGIN = 5003;
	public static final int WAIT_WIFI = 5004;
	
	public static final String NET_TYPE = "net_type";
	public static final int NET_WIFI = 6000;
	public static final int NET_ALL = 6001;
	
	public static final String EXE_COUNT = "exe_count";
	
	public static final String CUR_SIZE = "cur_size";
	public static final String TOTAL_SIZE = "total_size";
	public static final String SPEED = "speed";
	public static final String FINISH_TIME = "finish_time";
	
	/**
	 * Int columns, written first in the parcel; moving a name between sets changes the parcel
	 * layout.
	 */
	private static final Set COLUMN_INT = new HashSet();
	static {
		COLUMN_INT.add("_id");
		COLUMN_INT.add(TYPE);
		COLUMN_INT.add(CATEGORY);
		COLUMN_INT.add(LEVEL);
		
		COLUMN_INT.add(FILE_TYPE);
		
		COLUMN_INT.add(P_ID);
		COLUMN_INT.add(R_ID);
		
		COLUMN_INT.add(STATE);
		COLUMN_INT.add(ERROR);
		COLUMN_INT.add(WAIT_TYPE);
		COLUMN_INT.add(NET_TYPE);
		COLUMN_INT.add(EXE_COUNT);
	}
	
	/**
	 * Long columns, written second in the parcel.
	 */
	private static final Set COLUMN_LONG = new HashSet();
	static {
		COLUMN_LONG.add(CUR_SIZE);
		COLUMN_LONG.add(TOTAL_SIZE);
		COLUMN_LONG.add(SPEED);
		COLUMN_LONG.add(FINISH_TIME);
	}
	
	/**
	 * String columns, written last; writeString and readString carry null values through
	 * unchanged.
	 */
	private static final Set COLUMN_STR = new HashSet();
	static {
		COLUMN_STR.add(ACCOUNT);
		COLUMN_STR.add(LOCAL);
		COLUMN_STR.add(REMOTE);
		COLUMN_STR.add(NAME);
		COLUMN_STR.add(SHA1);
		COLUMN_STR.add(TAG);
	}

	public static final TableBuilder2 BUILDER = new TransTableHelper(
			TABLE_NAME);

	public TransItem() {
		super(true, COLUMN_STR, COLUMN_INT, COLUMN_LONG, null);
	}

	public TransItem(Cursor c) {
		super(c, true, COLUMN_STR, COLUMN_INT, COLUMN_LONG, null);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order follows HashSet iteration. readFromParcel walks the same sets in the same way, and
		// each value only lands in the right column because both sides see the same order.
		Iterator it = COLUMN_INT.iterator();
		while (it.hasNext())
			dest.writeInt(getInt((String) it.next()));
		
		it = COLUMN_LONG.iterator();
		while (it.hasNext())
			dest.writeLong(getLong((String) it.next()));
		
		it = COLUMN_STR.iterator();
		while (it.hasNext())
			dest.writeString(getString((String) it.next()));
	}
	
	/**
	 * Rebuilds an item from the layout that writeToParcel produced.
	 */
	public static final Parcelable.Creator CREATOR = new TransItemCreator();
	
	private static class TransItemCreator implements Parcelable.Creator {
		public TransItemCreator() { }

		public TransItem createFromParcel(Parcel in) {
			return new TransItem(in);
		}

		public TransItem[] newArray(int size) {
			return new TransItem[size];
		}
	}

	/**
	 * Starts from the no-argument constructor so the column sets are in place before
	 * readFromParcel fills them.
	 */
	private TransItem(Parcel source) {
		this();
		readFromParcel(source);
	}

	protected void readFromParcel(Parcel dest) {
		Iterator it = COLUMN_INT.iterator();
		while (it.hasNext())
			setInt((String) it.next(), dest.readInt());
		
		it = COLUMN_LONG.iterator();
		while (it.hasNext())
			setLong((String) it.next(), dest.readLong());
		
		it = COLUMN_STR.iterator();
		while (it.hasNext())
			setString((String) it.next(), dest.readString());
	}
	
	@Override
	protected Uri getBaseUri() {
		return TransProvider.getContentUri();
	}
	
	/**
	 * Each filter is optional: -1 for idKey or type, an empty accountKey and null arrays mean no
	 * filter, and present parts are joined with and. For example idKey 5, accountKey "me", cat {1,
	 * 2}, type -1 and status null give _id=5 and account='me' and category in (1,2). Only the
	 * account is quoted and escaped; the numbers are written as they are. An empty array gives an
	 * in list with no values.
	 */
	public static String getSql(int idKey, String accountKey, int[] cat, int type, int[] status) {
		StringBuffer where = new StringBuffer();
		if (idKey != -1) {
			if (where.length() > 0)
				where.append(" and ");
			where.append("_id").append("=").append(idKey);
		}
		if (!TextUtils.isEmpty(accountKey)) {
			if (where.length() > 0)
				where.append(" and ");
			where.append(ACCOUNT).append("=").append(DatabaseUtils.sqlEscapeString(accountKey));
		}
		
		if (cat != null) {
			if (where.length() > 0)
				where.append(" and ");
			
			where.append(CATEGORY).append(" in (");
			for (int i = 0; i < cat.length; ++i) {
				if (i > 0)
					where.append(",");
				where.append(cat[i]);
			}
			where.append(")");
		}
		
		if (type != -1) {
			if (where.length() > 0)
				where.append(" and ");
			where.append(TYPE).append("=").append(type);
		}
		
		if (status != null) {
			if (where.length() > 0)
				where.append(" and ");

			where.append(STATE).append(" in (");
			for (int i = 0; i < status.length; ++i) {
				if (i > 0)
					where.append(",");
				where.append(status[i]);
			}
			where.append(")");
		}

		return where.toString();
	}
	
	/**
	 * Uses the same filter values as getSql, checked in memory. A set idKey decides the result
	 * alone, ignoring every other filter. The account comparison ignores case. An empty cat or
	 * status array matches no item, since contains then returns false.
	 */
	public boolean match(int idKey, String accountKey, int[] cat, int type, int[] status) {
		if (idKey != -1)
			return idKey == getId();
			
		if (!TextUtils.isEmpty(accountKey)
				&& !accountKey.equalsIgnoreCase(getAccount()))
			return false;
		
		if (cat != null && !contains(cat, getCategory()))
			return false;
		
		if (type != -1 && type != getType())
			return false;
		if (status != null && !contains(status, getState()))
			return false;
		
		return true;
	}
	
	private static boolean contains(int[] values, int value) {
		for (int v : values) {
			if (v == value)
				return true;
		}
		return false;
	}
	
	/**
	 * Copies the progress and status columns onto newItem and leaves its other columns as they
	 * were. The file type goes through isFile, so it is stored as either FILE_TYPE_FILE or
	 * FILE_TYPE_FOLDER.
	 */
	public void copyRuntimeInfo(TransItem newItem) {
		newItem.setSha1(getSha1());
		newItem.setFileType(isFile());
		newItem.setState(getState());
		newItem.setError(getError());
		newItem.setWait(getWait());
		newItem.setCurSize(getCurSize());
		newItem.setTotalSize(getTotalSize());
		newItem.setSpeed(getSpeed());
		newItem.setFinishTime(getFinishTime());
	}
	
	public String getAccount() {
		return getString(ACCOUNT);
	}
	
	public void setAccount(String account) {
		setString(ACCOUNT, account);
	}

	public int getType() {
		return getInt(TYPE);
	}
	
	public boolean isUpload() {
		return getInt(TYPE) == TYPE_UPLOAD;
	}
	
	/**
	 * Stores TYPE_UPLOAD or TYPE_DOWNLOAD; isUpload is true only for the first.
	 */
	public void setType(boolean isUpload) {
		setInt(TYPE, isUpload ? TYPE_UPLOAD : TYPE_DOWNLOAD);
	}

	public int getCategory() {
		return getInt(CATEGORY);
	}
	
	public void setCategory(int category) {
		setInt(CATEGORY, category);
	}

	public int getLevel() {
		return getInt(LEVEL);
	}
	
	public void setLevel(int level) {
		setInt(LEVEL, level);
	}

	public int getFileType() {
		return getInt(FILE_TYPE);
	}

	/**
	 * Any value other than FILE_TYPE_FOLDER counts as a file.
	 */
	public boolean isFile() {
		return getInt(FILE_TYPE) != FILE_TYPE_FOLDER;
	}
	
	public void setFileType(boolean isFile) {
		setInt(FILE_TYPE, isFile ? FILE_TYPE_FILE : FILE_TYPE_FOLDER);
	}
	
	public int getPid() {
		return getInt(P_ID);
	}
	
	public void setPid(int pid) {
		setInt(P_ID, pid);
	}

	public int getRid() {
		return getInt(R_ID);
	}
	
	public void setRid(int rid) {
		setInt(R_ID, rid);
	}

	public String getLocal() {
		return getString(LOCAL);
	}
	
	public void setLocal(String local) {
		setString(LOCAL, local);
	}

	public String getRemote() {
		return getString(REMOTE);
	}
	
	public void setRemote(String remote) {
		setString(REMOTE, remote);
	}

	public String getName() {
		return getString(NAME);
	}
	
	public void setName(String name) {
		setString(NAME, name);
	}

	public String getTag() {
		return getString(TAG);
	}
	
	public void setTag(String tag) {
		setString(TAG, tag);
	}
	
	public String getSha1() {
		return getString(SHA1);
	}
	
	public void setSha1(String sha1) {
		setString(SHA1, sha1);
	}
	
	public int getState() {
		return getInt(STATE);
	}
	
	public void setState(int state) {
		setInt(STATE, state);
	}
	
	public int getError() {
		return getInt(ERROR);
	}
	
	public void setError(int error) {
		setInt(ERROR, error);
	}
	
	public int getWait() {
		return getInt(WAIT_TYPE);
	}
	
	public void setWait(int wait) {
		setInt(WAIT_TYPE, wait);
	}
	
	/**
	 * Only NET_WIFI gives true; NET_ALL or any other stored value gives false.
	 */
	public boolean isOnlyWifi() {
		return getInt(NET_TYPE) == NET_WIFI;
	}
	
	public void setOnlyWifi(boolean yes) {
		setInt(NET_TYPE, yes ? NET_WIFI : NET_ALL);
	}
	
	public int getExeCount() {
		return getInt(EXE_COUNT);
	}
	
	public void setExeCount(int count) {
		setInt(EXE_COUNT, count);
	}
	
	public long getCurSize() {
		return getLong(CUR_SIZE);
	}
	
	public void setCurSize(long curSize) {
		setLong(CUR_SIZE,curSize);
	}
	
	public long getTotalSize() {
		return getLong(TOTAL_SIZE);
	}
	
	public void setTotalSize(long totalSize) {
		setLong(TOTAL_SIZE, totalSize);
	}
	
	public long getSpeed() {
		return getLong(SPEED);
	}
	
	public void setSpeed(long speed) {
		setLong(SPEED, speed);
	}
	
	public long getFinishTime() {
		return getLong(FINISH_TIME);
	}
	
	public void setFinishTime(long time) {
		setLong(FINISH_TIME, time);
	}

	/**
	 * Two items are equal when local, remote and type match, with LangUtils.equals treating two
	 * null paths as equal. hashCode mixes exactly these three fields, so equal items hash alike.
	 */
	@Override
	public boolean equals(Object o) {
		return o == null || !(o instanceof TransItem) ? false
				: LangUtils.equals(((TransItem) o).getLocal(), getLocal())
						&& LangUtils.equals(((TransItem) o).getRemote(), getRemote())
						&& getType() == ((TransItem) o).getType();
	}

	@Override
	public int hashCode() {
		int hash = LangUtils.HASH_SEED;
		hash = LangUtils.hashCode(hash, getLocal());
		hash = LangUtils.hashCode(hash, getRemote());
		return LangUtils.hashCode(hash, getType());
	}
}
