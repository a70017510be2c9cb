/*
 * Extends the entity row with its full cloud path and provides URIs, SQL projections and path
 * helpers for the file, v_file and path endpoints. Queries join entities to folders, build the
 * path column in SQL as parent + "/" + name, and feed it back through the Cursor constructor.
 * Constructors derive the parent folder id by looking up the parent path in the folder map.
 * makeRequestPath and makeShareRequestPath turn a local path into a server request path, mapping
 * paths under the share root through the share user and share folder maps.
 */
package cn.sybedor.android.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseIntArray;

import cn.sybedor.android.sdk.model.SybedorFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 
 * 文件实体，对应file、v_file、path三个Uri。提供方法通过Uri访问文件内容。<BR/>
 * Provider::{@link KssProvider}
 */
public class KssFile extends KssEntity {

	public static final String CONTENT_NAME = "file";

	public static final String PARENT = "parent";
	public static final String PATH = "path";

	/**
	 * Joins each entity to its parent folder row on folder_id = fid, so the folder's parent column
	 * is available for PATH_COLUMN.
	 */
	static final String FROM_JOIN = String.format("%s LEFT OUTER JOIN %s ON"
			+ " %s.%s = %s.%s", "entities", "folders", "entities",
			"folder_id", "folders", "fid");
	/**
	 * ifnull turns a missing parent into "", so a root-level entry gets "/name".
	 */
	static final String PATH_COLUMN = String.format("(ifnull(%s,'')||'/'||%s)"
			+ " AS %s", KssFile.PARENT, KssFile.NAME, KssFile.PATH);
	private static final char[] ILLEGAL_CHARS = new char[] { '<', '>', '*',
			'|', ':', '?', '"', '\n', '\\' };
	/**
	 * Maps each illegal character to '_'; characters absent from the array are kept by
	 * replaceIllegalChars.
	 */
	private static final SparseIntArray ILLEGAL_ARRAY = new SparseIntArray(
			ILLEGAL_CHARS.length);
	static {
		for (char val : ILLEGAL_CHARS) {
			ILLEGAL_ARRAY.put(val, '_');
		}
	}
	/**
	 * The projections nest: BASIC is a prefix of DEFAULT, which is a prefix of FULL, and each
	 * includes the computed path column the Cursor constructor needs.
	 */
	static final String[] PROJECTION_BASIC;
	static final String[] PROJECTION_DEFAULT;
	static final String[] PROJECTION_FULL;
	static {
		ArrayList<String> cols = new ArrayList<String>();
		cols.add(BaseColumns._ID);
		cols.add(PATH_COLUMN);
		cols.add(KssEntity.NAME);
		cols.add(KssFile.PARENT);
		cols.add(KssEntity.TYPE);
		cols.add(KssEntity.SIZE);
		cols.add(KssEntity.CREATE_TIME);
		cols.add(KssEntity.MODIFY_TIME);

		PROJECTION_BASIC = cols.toArray(new String[cols.size()]);

		cols.add(BaseColumns._COUNT);
		cols.add(KssEntity.FILE_COUNT);
		cols.addAll(Arrays.asList(TYPE_COUNT_COLUMNS));
		cols.addAll(Arrays.asList(TYPE_PREVIEW_COLUMNS));
		cols.add(KssEntity.REV);
		cols.add(KssEntity.SHA1);
		cols.add(KssEntity.EXTRA);
		cols.add(KssEntity.EXT);
		cols.add(KssEntity.SHARE_STATE);

		PROJECTION_DEFAULT = cols.toArray(new String[cols.size()]);

		cols.add(FILE_ID);
		cols.add(FOLDER_ID);
		cols.add("cache_id");

		PROJECTION_FULL = cols.toArray(new String[cols.size()]);
	}

	private String mPath;

	private static Uri sContentUri = null;
	private static Uri sPathUri = null;
	private static Uri sVFileUri = null;

	/**
	 * Converts the SybedorFile's dates to seconds, and marks the entry -1 when its path lies in
	 * the share area.
	 */
	KssFile(ContentResolver resolver, SybedorFile f) {
		super(getFolderIdFromPath(resolver, f.path), f.file_id,
				getFileName(f.path), f.isFile() ? TYPE_FILE : TYPE_FOLDER,
				f.sha1, f.size, f.create_time == null ? null : f.create_time
						.getTime() / 1000, f.modify_time == null ? null
						: f.modify_time.getTime() / 1000, f.rev,
				inShare(f.path) ? -1 : 0);
		mPath = FileProvider.collatePath(f.path);
	}

	/**
	 * create and modify are given in milliseconds and stored in seconds; any type other than
	 * TYPE_FILE becomes a folder.
	 */
	KssFile(ContentResolver resolver, String path, int type, String sha1,
			long size, Long create, Long modify, String rev) {
		super(getFolderIdFromPath(resolver, path), null, getFileName(path),
				type == TYPE_FILE ? TYPE_FILE : TYPE_FOLDER, sha1, size,
				create == null ? null : create / 1000, modify == null ? null
						: modify / 1000, rev, inShare(path) ? -1 : 0);
		mPath = FileProvider.collatePath(path);
	}

	KssFile(ContentResolver resolver, String path, String ext) {
		super(getFolderIdFromPath(resolver, path), getFileName(path), ext);
		mPath = FileProvider.collatePath(path);
	}

	/**
	 * 通过Cursor构造KssFile实例
	 * 
	 * @param c
	 *            必需要查询了{PROJECTION_BASIC}集合定义的字段
	 */
	public KssFile(Cursor c) {
		super(c);
		// Throws IllegalArgumentException if the cursor lacks the path column.
		mPath = c.getString(c.getColumnIndexOrThrow(KssFile.PATH));
	}

	/**
	 * Appends ids in order and stops at the first null or non-positive one, e.g. (5, null) gives
	 * v_file/5, and a missing parent drops the child too.
	 */
	static Uri buildVFileUri(Long parent, Long child) {
		Uri.Builder builder = getVFileUri().buildUpon();
		if (parent == null || parent <= 0) {
			return builder.build();
		}
		builder = ContentUris.appendId(builder, parent);

		if (child == null || child <= 0) {
			return builder.build();
		}
		builder = ContentUris.appendId(builder, child);
		return builder.build();
	}

	/**
	 * 需要保证projections中列含有KssFolder里面相应列
	 */
	static String[] resolveProjection(String[] projection) {
		// A plain "path" column is replaced by the SQL expression because the tables have no
		// stored path column.
		if (projection == null)
			return PROJECTION_DEFAULT;
		String[] result = new String[projection.length];
		for (int i = 0; i < result.length; ++i) {
			String col = projection[i];
			if (KssFile.PATH.equals(col))
				result[i] = KssFile.PATH_COLUMN;
			else
				result[i] = col;

		}
		return result;
	}

	static Uri getPathUri() {
		if (sPathUri == null) {
			sPathUri = Uri.withAppendedPath(KssProvider.getBaseUri(),
					"path");
		}
		return sPathUri;
	}

	static Uri getVFileUri() {
		if (sVFileUri == null) {
			sVFileUri = Uri.withAppendedPath(KssProvider.getBaseUri(),
					"v_file");
		}
		return sVFileUri;
	}

	/**
	 * 返回访问文件的Uri
	 */
	public static Uri getContentUri() {
		if (sContentUri == null) {
			sContentUri = Uri.withAppendedPath(KssProvider.getBaseUri(),
					KssFile.CONTENT_NAME);
		}
		return sContentUri;
	}

	/**
	 * 从完整路径获取该文件所在的层深度。<BR/>
	 * KssFile.getDepth("/")=0<BR/>
	 * KssFile.getDepth("/abc")=1<BR/>
	 * KssFile.getDepth("/a/bc")=2<BR/>
	 * KssFile.getDepth("/a/b/c")=3<BR/>
	 * 
	 * @return >=0
	 */
	public static int getDepth(String path) {
		int result = 0;
		if (path != null) {
			// String.split drops trailing empty strings, so "/a/" also gives 1 and "/" gives an
			// empty array, clamped to 0.
			result += Math.max(0, path.split("/").length - 1);
		}
		return result;
	}

	/**
	 * The parent path comes from File.getParent and is looked up in the folder map to get the
	 * local folder id.
	 */
	private static int getFolderIdFromPath(ContentResolver resolver, String path) {
		String fpath = new File(path).getParent();
		return KssFolder.getMap(resolver).getIdByPath(fpath);
	}

	/**
	 * 从传递的Cursor对象中获取该文件夹的预览信息
	 * 
	 * @param type
	 *            TYPE_*
	 */
	public static Pair[] getPreviews(Cursor c, int type) {
		if (c == null)
			return null;
		int realType = c.getInt(c.getColumnIndexOrThrow(KssFile.TYPE));
		if (realType != KssFile.TYPE_FOLDER) {
			return null;
		}
		String pre = null;
		// An out-of-range type falls back to the combined EXTRA preview.
		if (type >= 0 && type < TYPE_DEFINE.getTypeCount()) {
			String col = TYPE_PREVIEW_COLUMNS[type];
			pre = c.getString(c.getColumnIndexOrThrow(col));
		} else {
			pre = c.getString(c.getColumnIndexOrThrow(KssFile.EXTRA));
		}
		String path = c.getString(c.getColumnIndexOrThrow(KssFile.PATH));
		return parserPreviews(path, pre);
	}

	/**
	 * 生成一个用于向Kuaipan请求的路径。
	 * 主要是对分享进行处理，对路径中包含的非法字符进行过滤。
	 */
	public static String makeRequestPath(ContentResolver resolver, String path) {
		// The path is collated and illegal characters are replaced before the share check. At
		// depth 2 or less (the share root or a user folder) there is no request path, so null is
		// returned. Otherwise the user name is taken from the third split element, and an unknown
		// user also gives null.
		path = replaceIllegalChars(FileProvider.collatePath(path));
		if (path.startsWith(KssFolder.getShareRoot())) {
			int depth = getDepth(path);
			if (depth <= 2) {
				path = null;
			} else {
				//SHARE_ROOT/user/...
				String[] sp = path.split("/", 4);
				String user = sp[2];
				ShareUserMap umap = KssShareUser.getMap(resolver);
				int uid = umap.findId(user);
				if (uid <= 0) {
					path = null;
				} else {
					String sid = umap.getUserRow(uid).getString("s_user_id");
					path = makeShareRequestPath(resolver, user, sid, path);
				}
			}
		}

		return path;
	}

	public static String makeShareRequestPath(ContentResolver resolver,
			String user, String sid, String path) {
		path = replaceIllegalChars(FileProvider.collatePath(path));
		String userPath = KssFolder.getShareRoot() + "/" + user;
		// Limit 5 keeps the remainder after the share folder name as one element. Example:
		// segments root, u, docs, "a/b.txt" become the server root of "docs" + "/a/b.txt"; without
		// a remainder the root path alone is returned. Throws IllegalArgumentException when the
		// path is outside the user folder or the share folder is not found.
		String[] sp = path.split("/", 5);
		if (path.startsWith(userPath) && sp.length >= 4) {
			//SHARE_ROOT/user/share_name/...
			String folderName = sp[3];

			String rootPath = KssShareFolder.getMap(resolver).getFolderPath(sid,
					folderName);

			if (TextUtils.isEmpty(rootPath)) {
				throw new IllegalArgumentException(
						"Not found share folder for " + folderName);
			} else {
				path = sp.length > 4 ? String.format("%s/%s", rootPath, sp[4])
						: rootPath;
			}
		} else {
			throw new IllegalArgumentException(
					"path is not in share user folder. path=" + path);
		}
		return path;
	}

	private static String replaceIllegalChars(String path) {
		StringBuffer newPath = new StringBuffer();
		char val;
		for (int i = 0; i < path.length(); ++i) {
			val = path.charAt(i);
			val = (char) ILLEGAL_ARRAY.get(val, val);
			newPath.append(val);
		}
		return newPath.toString();
	}

	//=============================
	// Base function.
	//=============================
	@Override
	void fillFromFile(int localId, SybedorFile f) {
		// mPath is set first so it reflects the remote path even though the base class only stores
		// derived fields.
		mPath = FileProvider.collatePath(f.path);
		super.fillFromFile(localId, f);
	}

	/**
	 * Derives the local folder id from the file's parent path before filling.
	 */
	void fillFromResolvedFile(ContentResolver r, SybedorFile f) {
		int localId = getFolderIdFromPath(r, f.path);
		fillFromFile(localId, f);
	}

	@Override
	void updateFromPath(ContentResolver r, String path) {
		// The path is stored exactly as passed; only the base class collates it for its derived
		// fields.
		mPath = path;
		super.updateFromPath(r, path);
	}

	/**
	 * 获取该文件的父文件夹的路径
	 */
	public String getParent() {
		// Returns "/" for a root-level entry and null for "/" itself.
		File f = new File(mPath);
		return f.getParent();
	}

	/**
	 * 该文件在金山快盘中的路径
	 */
	public String getPath() {
		return mPath;
	}

	/**
	 * 获取该文件夹的预览信息
	 * 
	 * @param type
	 *            TYPE_*
	 */
	public Pair[] getPreviews(int type) {
		if (getInt(KssEntity.TYPE) != KssEntity.TYPE_FOLDER) {
			return null;
		}
		String pre = null;
		if (type >= 0 && type < TYPE_DEFINE.getTypeCount()) {
			String col = TYPE_PREVIEW_COLUMNS[type];
			pre = getString(col);
		} else {
			pre = getString(KssEntity.EXTRA);
		}
		return parserPreviews(mPath, pre);
	}

	/**
	 * 获取文件相关时间戳，毫秒
	 * 
	 * @param col
	 *            {@link KssEntity#CREATE_TIME}、{@link KssEntity#MODIFY_TIME}
	 */
	public long getTime(String col) {
		// Stored seconds are converted to milliseconds; zero or negative values are returned
		// unchanged.
		long time = getLong(col);
		if (time > 0)
			time *= 1000;
		return time;
	}
}
