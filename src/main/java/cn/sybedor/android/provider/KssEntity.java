/*
 * Models one row of the "entities" table as a file or folder entry, keeping its values in typed
 * column sets inherited from AbsData. Constructors and the fill/update methods derive the name,
 * parent folder id, share state, extension and per-type counters from a path or a SybedorFile. For
 * files, the extension is mapped through FileTypes and compared with each type's size limit to set
 * that type's counter to 1 or 0. Folders instead hold a slash-delimited extension list and
 * aggregated counts and previews written by setFolderInfo and setTypeCounts. Extension strings use
 * the "/a/b/" form produced by extractExtension and joinExtensions.
 */
package cn.sybedor.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Pair;

import cn.sybedor.android.sdk.model.SybedorFile;
import cn.sybedor.android.service.ConfigFactory;
import cn.sybedor.android.utils.AbsData;
import cn.sybedor.android.utils.TableBuilder2;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class KssEntity extends AbsData {

	public static final String FILE_ID = "file_id";
	public static final String FOLDER_ID = "folder_id";
	public static final String NAME = "name";
	public static final String SHA1 = "sha1";
	public static final String REV = "rev";
	public static final String TYPE = "type";
	public static final String SIZE = "size";
	public static final String CREATE_TIME = "create_time";
	public static final String MODIFY_TIME = "modify_time";

	public static final String EXTRA = "extra";
	public static final String EXT = "extension";
	public static final String FILE_COUNT = "file_count";
	public static final String SHARE_STATE = "share_state";

	public static final int TYPE_FOLDER = 0;
	public static final int TYPE_FILE = 1;

	public static final int MAX_DEPTH = 127;

	protected static final FileTypes TYPE_DEFINE = FileTypes.getInstance();
	protected static final String[] TYPE_COUNT_COLUMNS = TYPE_DEFINE
			.getTypeNames();
	protected static final int[] TYPE_SIZE_LIMIT = TYPE_DEFINE
			.getSizeLimits();
	protected static final String[] TYPE_PREVIEW_COLUMNS = TYPE_DEFINE
			.getTypePrefixes();

	/**
	 * Each column name is registered in the set matching its value type, and the base class uses
	 * these sets to read and write values, so a new column must be added to exactly one of them.
	 */
	private static final HashSet COLUMNS_INT = new HashSet();
	private static final HashSet COLUMNS_LONG = new HashSet();
	private static final HashSet COLUMNS_STR = new HashSet();
	private static final HashSet COLUMNS_BOOL = new HashSet();
	static {
		COLUMNS_INT.add(BaseColumns._ID);

		COLUMNS_INT.add(BaseColumns._COUNT);
		COLUMNS_STR.add(FILE_ID);
		COLUMNS_INT.add(FOLDER_ID);
		COLUMNS_STR.add(NAME);
		COLUMNS_STR.add(SHA1);
		COLUMNS_STR.add(REV);
		COLUMNS_INT.add(TYPE);
		COLUMNS_LONG.add(SIZE);
		COLUMNS_LONG.add(CREATE_TIME);
		COLUMNS_LONG.add(MODIFY_TIME);
		COLUMNS_STR.add(EXT);
		COLUMNS_INT.add(FILE_COUNT);
		COLUMNS_INT.add("cache_id");
		COLUMNS_INT.add(SHARE_STATE);
		COLUMNS_STR.add(EXTRA);

		// Every file type gets an int counter column and a string preview column, so the column
		// list grows with FileTypes.
		for (String counter : TYPE_COUNT_COLUMNS) {
			COLUMNS_INT.add(counter);
		}
		for (String pre : TYPE_PREVIEW_COLUMNS) {
			COLUMNS_STR.add(pre);
		}
	}

	private static Uri sContentUri = null;

	static final TableBuilder2 ENTITY_TABLE = new EntityTable("entities");

	/**
	 * Folder constructor: TYPE is set before addExtension because addExtension does nothing unless
	 * the entry is a folder.
	 */
	protected KssEntity(int parent, String name,
			String ext) {
		super(COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
		setInt(FOLDER_ID, parent);
		setString(NAME, name);
		setInt(TYPE, TYPE_FOLDER);
		addExtension(ext);
	}

	protected KssEntity(int parent, String fileId, String name,
			int type, String sha1, long size, Long create, Long modify,
			String rev, int shareState) {
		super(COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
		setInt(FOLDER_ID, parent);
		setString(FILE_ID, fileId);
		setString(NAME, name);
		// Any type value other than TYPE_FOLDER is stored as TYPE_FILE.
		setInt(TYPE, type == TYPE_FOLDER ? TYPE_FOLDER : TYPE_FILE);
		setString(SHA1, sha1);
		setLong(SIZE, size);
		if (create != null)
			setLong(CREATE_TIME, create);
		if (modify != null)
			setLong(MODIFY_TIME, modify);
		setString(REV, rev);
		setInt(SHARE_STATE, shareState);
		//计算扩展信息
		if (type != TYPE_FOLDER) {
			setString(EXT, extractExtension(name, true));
			String ext = extractExtension(name, false);
			int[] tp = TYPE_DEFINE.getIdsByExtension(ext);
			// Only the types matched by the extension are written here; counters for other types
			// stay unset. A matched type counts as 1 only when size reaches its limit, so a file
			// below a type's limit is recorded with 0.
			for (int index : tp) {
				if (size >= TYPE_SIZE_LIMIT[index]) {
					setInt(TYPE_COUNT_COLUMNS[index], 1);
				} else {
					setInt(TYPE_COUNT_COLUMNS[index], 0);
				}
			}
		}
	}

	protected KssEntity(Cursor c) {
		super(c, true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
	}

	static Uri getEntryUri() {
		if (sContentUri == null) {
			sContentUri = Uri.withAppendedPath(KssProvider.getBaseUri(),
					"entry");
		}
		return sContentUri;
	}

	/**
	 * Strips trailing slashes, keeps the last path segment and takes the text after its last dot.
	 * A leading dot alone gives no extension, so ".profile" yields "". Example: "/a/Photo.JPG/"
	 * becomes "Photo.JPG", then "JPG", returned as "/jpg/" with withDot or "jpg" without.
	 */
	static String extractExtension(String name, boolean withDot) {
		if (name == null)
			name = "/";
		int end = name.length();
		while (end > 0 && name.charAt(end - 1) == '/') {
			end--;
		}
		name = name.substring(0, end);
		int lastPidx = name.lastIndexOf('/');
		if (lastPidx >= 0) {
			name = name.substring(lastPidx + 1);
		}
		int idx = name.lastIndexOf('.');
		String ext = idx > 0 ? name.substring(idx + 1) : "";
		if (TextUtils.isEmpty(ext))
			return "";

		return withDot ? String.format("/%s/", ext).toLowerCase() : ext
				.toLowerCase();
	}

	/**
	 * Removes "" from the given set itself. An empty or null set returns "", but a set that held
	 * only "" returns null. Otherwise each entry is stripped of slashes, lowercased and joined in
	 * set iteration order, e.g. {"JPG","png"} gives "/jpg/png/" or "/png/jpg/".
	 */
	static String joinExtensions(HashSet val) {
		if (val == null || val.size() <= 0)
			return "";
		val.remove("");
		if (val.size() <= 0)
			return null;

		StringBuilder sb = new StringBuilder();
		sb.append("/");
		for (Object oext : val) {
			sb.append(((String) oext).replaceAll("/", "").toLowerCase()).append(
					"/");
		}
		return sb.toString();
	}

	/**
	 * Returns the last non-empty segment, so "/a/b/" gives "b", while "/" or null gives "".
	 */
	static String getFileName(String path) {
		if (path == null)
			path = "/";
		String name = null;
		String[] sp = path.split("/");
		int tail = sp.length - 1;
		while (tail >= 0) {
			if (!TextUtils.isEmpty(sp[tail])) {
				name = sp[tail];
				break;
			} else
				--tail;
		}
		if (name == null)
			name = "";
		return name;
	}

	/**
	 * True for the share root itself or anything below it; comparing against root + "/" keeps a
	 * sibling whose name merely begins with the root name from matching.
	 */
	protected static boolean inShare(String path) {
		path = FileProvider.collatePath(path);
		String shareRoot = KssFolder.getShareRoot();
		return path.startsWith(shareRoot + "/")
				|| TextUtils.equals(path, shareRoot);
	}

	/**
	 * Each "/"-separated entry has the form "relative=value", split at its last "="; the relative
	 * part is resolved against prefix, and an entry without "=" uses prefix as its path. Example:
	 * prefix "/docs", previews "a.jpg=x/b" gives ("/docs/a.jpg","x") and ("/docs","b"). Returns
	 * null for empty input.
	 */
	public static Pair[] parserPreviews(String prefix, String previews) {
		if (TextUtils.isEmpty(previews))
			return null;
		String[] prs = previews.split("/");
		Pair[] res = new Pair[prs.length];
		String pr;
		String path;
		int eq;
		for (int i = 0; i < res.length; ++i) {
			pr = prs[i];
			eq = pr.lastIndexOf("=");
			if (eq >= 0) {
				path = new File(prefix, pr.substring(0, eq)).getPath();
				pr = pr.substring(eq + 1);
			} else {
				path = prefix;
			}
			res[i] = Pair.create(path, pr);
		}
		return res;
	}

	//=============================
	// Base function.
	//=============================
	/*
	 * 清除该类别对应的计数，文件夹同时清除对应的预览。
	 */
	void resetTypeCounts(int parentState) {
		// parentState must be a valid type index; otherwise nothing is reset.
		if (parentState < 0 || parentState >= TYPE_DEFINE.getTypeCount())
			return;

		int[] types = TYPE_DEFINE.getTypeIds(parentState);
		for (int type : types) {
			setInt(TYPE_COUNT_COLUMNS[type], 0);
			if (getInt(TYPE) == TYPE_FOLDER) {
				setString(TYPE_PREVIEW_COLUMNS[type], "");
			}
		}
	}

	/**
	 * Times are divided by 1000 to store seconds. SHA1 and REV are kept unless the remote value is
	 * non-empty.
	 */
	void fillFromFile(int localId, SybedorFile f) {
		String name = getFileName(f.path);
		setString(FILE_ID, f.file_id);
		setInt(FOLDER_ID, localId);
		setString(NAME, name);
		int type = f.isFile() ? TYPE_FILE : TYPE_FOLDER;
		setInt(TYPE, type);
		if (!TextUtils.isEmpty(f.sha1))
			setString(SHA1, f.sha1);
		setLong(SIZE, f.size);
		if (f.create_time != null)
			setLong(CREATE_TIME, f.create_time.getTime() / 1000);
		if (f.modify_time != null)
			setLong(MODIFY_TIME, f.modify_time.getTime() / 1000);
		if (!TextUtils.isEmpty(f.rev))
			setString(REV, f.rev);

		/*
		 * 更新分享相关参数
		 */
		if (inShare(f.path)) {
			// -1 marks entries under the share root. Leaving the share resets only that negative
			// marker to 0, and any positive state is kept.
			setInt(SHARE_STATE, -1);
		} else {
			if (getInt(SHARE_STATE) < 0)
				setInt(SHARE_STATE, 0);
		}

		if (type != TYPE_FOLDER) {
			setString(EXT, extractExtension(f.path, true));
			String ext = extractExtension(f.path, false);
			int[] tp = TYPE_DEFINE.getIdsByExtension(ext);
			HashSet<Integer> tset = new HashSet<Integer>();
			for (int t : tp)
				tset.add(t);

			// Unlike the constructor, every type counter is rewritten, so types no longer matched
			// by the extension are zeroed.
			int ntp = TYPE_DEFINE.getTypeCount();
			for (int i = 0; i < ntp; ++i) {
				if (tset.contains(i) && f.size >= TYPE_SIZE_LIMIT[i]) {
					setInt(TYPE_COUNT_COLUMNS[i], 1);
				} else {
					setInt(TYPE_COUNT_COLUMNS[i], 0);
				}
			}
		}
	}

	/**
	 * Re-derives name, parent folder id, share state and type counters after a move or rename. The
	 * size check uses the SIZE already stored, since the path carries no size.
	 */
	void updateFromPath(ContentResolver resolver, String path) {
		path = FileProvider.collatePath(path);
		String parent = new File(path).getParent();
		setString(NAME, getFileName(path));
		setInt(FOLDER_ID, KssFolder.getMap(resolver).getIdByPath(parent));

		if (inShare(path)) {
			setInt(SHARE_STATE, -1);
		} else {
			if (getInt(SHARE_STATE) < 0)
				setInt(SHARE_STATE, 0);
		}

		if (getInt(TYPE) != TYPE_FOLDER) {
			setString(EXT, extractExtension(path, true));
			String ext = extractExtension(path, false);
			int[] tp = TYPE_DEFINE.getIdsByExtension(ext);
			HashSet<Integer> tset = new HashSet<Integer>();
			for (int t : tp)
				tset.add(t);

			int ntp = TYPE_DEFINE.getTypeCount();
			long size = getLong(SIZE);
			for (int i = 0; i < ntp; ++i) {
				if (tset.contains(i) && size >= TYPE_SIZE_LIMIT[i]) {
					setInt(TYPE_COUNT_COLUMNS[i], 1);
				} else {
					setInt(TYPE_COUNT_COLUMNS[i], 0);
				}
			}
		}
	}

	void setFolderInfo(Context ctx, int count, String ext, int fileCount,
			String pr) {
		setInt(BaseColumns._COUNT, count);
		setString(EXT, ext);
		setInt(FILE_COUNT, fileCount);
		// The combined preview is stored only when previews are enabled in the configuration;
		// otherwise EXTRA keeps its old value.
		if (ConfigFactory.getConfig(ctx).getPreviewCount() > 0) {
			setString(EXTRA, pr);
		}
	}

	void setTypeCounts(int[] counts, String[] extra) {
		int ntp = TYPE_DEFINE.getTypeCount();
		// Applies only to folders, and only when both arrays have exactly one entry per file type;
		// anything else is silently ignored.
		if (getInt(TYPE) == TYPE_FOLDER && counts != null && extra != null
				&& counts.length == ntp && extra.length == ntp) {
			for (int i = 0; i < ntp; ++i) {
				setInt(TYPE_COUNT_COLUMNS[i], counts[i]);
				setString(TYPE_PREVIEW_COLUMNS[i], extra[i]);
			}
		}
	}

	/**
	 * Commas in ext are treated as separators. The result is true when the union of stored and
	 * given tokens is smaller than their combined count, meaning some token is already stored or
	 * repeats in ext. Example: stored "/jpg/png/", ext "gif,png" gives 2 + 2 = 4 tokens but a
	 * union of 3, so true. Empty ext returns true.
	 */
	boolean hasOverlappingExtension(String ext) {
		if (TextUtils.isEmpty(ext))
			return true;
		String exts = getString(KssEntity.EXT);
		if (exts == null)
			exts = "";
		ext = ext.replaceAll(",", "/");
		String[] osp = TextUtils.split(exts, "/");
		String[] sp = TextUtils.split(ext, "/");
		HashSet<String> set = new HashSet<String>();
		set.addAll(Arrays.asList(osp));
		set.remove("");
		int ol = set.size();
		set.addAll(Arrays.asList(sp));
		int nl = sp.length + ol;
		return nl > set.size();
	}

	void addExtension(String ext) {
		if (getInt(TYPE) == TYPE_FOLDER && !TextUtils.isEmpty(ext)) {
			String exts = getString(KssEntity.EXT);
			if (exts == null)
				exts = "";
			ext = ext.replaceAll(",", "/");
			String[] osp = TextUtils.split(exts, "/");
			String[] sp = TextUtils.split(ext, "/");
			HashSet<String> set = new HashSet<String>();
			set.addAll(Arrays.asList(osp));
			set.addAll(Arrays.asList(sp));
			exts = joinExtensions(set);
			setString(KssEntity.EXT, exts);

			// After merging, a type whose size limit is zero or less is marked present (1) as soon
			// as one of its extensions is listed, without lowering counts already above zero.
			int[] tp = TYPE_DEFINE.getIdsByExtensions(exts);
			if (tp != null)
				for (int type : tp) {
					if (this.getInt(TYPE_COUNT_COLUMNS[type]) < 1
							&& TYPE_SIZE_LIMIT[type] <= 0)
						setInt(TYPE_COUNT_COLUMNS[type], 1);
				}
		}

	}

	/**
	 * Drops each given comma- or slash-separated token from the folder's extension list and
	 * rewrites it through joinExtensions; type counters are left untouched.
	 */
	void removeExtension(String ext) {
		if (getInt(TYPE) == TYPE_FOLDER && !TextUtils.isEmpty(ext)) {
			String exts = getString(KssEntity.EXT);
			if (exts == null)
				exts = "";
			ext = ext == null ? "" : ext;
			ext = ext.replaceAll(",", "/");
			String[] osp = TextUtils.split(exts, "/");
			String[] sp = TextUtils.split(ext, "/");
			HashSet<String> set = new HashSet<String>();
			set.addAll(Arrays.asList(osp));
			set.removeAll(Arrays.asList(sp));
			exts = joinExtensions(set);
			setString(KssEntity.EXT, exts);
		}
	}

	@Override
	public ContentValues getAllValues(boolean includeId, boolean includeFileId) {
		ContentValues val = super.getAllValues(includeId, includeFileId);
		// When includeId is false, FILE_ID is removed even if includeFileId was true.
		if (!includeId)
			val.remove(FILE_ID);
		return val;
	}

	@Override
	protected Uri getBaseUri() {
		return KssEntity.getEntryUri();
	}
}
