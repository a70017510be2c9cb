/*
 * Sorts files into five numbered categories by extension. Parallel arrays indexed by category id
 * hold each category's name, prefix, size limit and extension list. The static block fills two
 * lookup maps before any call: one maps an extension to its id group, the other maps an id to that
 * same group. Categories 0 and 1 share one group because they take the same image extensions. All
 * state is static, and the single instance only gives access to it.
 */
package cn.sybedor.android.provider;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * 用来管理文件类型
 */
public class FileTypes {

	private final static String[] typeNames = new String[] {
			"type_photo",
			"type_photo_limit",
			"type_audio",
			"type_video",
			"type_doc" };
	private final static String[] typePrefixes = new String[] {
			"img_pre",
			"img_limit_pre",
			"aud_pre",
			"mov_pre",
			"doc_pre" };
	/**
	 * Only index 1 is nonzero: 100 * 1024 = 102400.
	 */
	private final static int[] sizeLimits = new int[] {
			0, 100 * 1024,
			0, 0, 0 };
	private final static String[] extensions = new String[] {
			"png,jpg,bmp,jpeg,gif,jpe",
			"png,jpg,bmp,jpeg,gif,jpe",
			"mp3,wma,aac,lpcm,ac3,wav,ra",
			"wmv,mpg,mpeg,vob,ts,mov,mkv,mp4,avi,3gp,rmvb,rm,flv",
			"pdf,doc,wps,csv,prn,xls,et,ppt,dps,txt,rtf,docx,xlsx,pptx" };
	private static FileTypes instance;
	private static final HashMap extensionMap = new HashMap();
	private static final SparseArray categoryMap = new SparseArray();
	static {
		register("png,jpg,bmp,jpeg,gif,jpe", new int[] { 0, 1 });
		register("mp3,wma,aac,lpcm,ac3,wav,ra", new int[] { 2 });
		register("wmv,mpg,mpeg,vob,ts,mov,mkv,mp4,avi,3gp,rmvb,rm,flv", new int[] { 3 });
		register("pdf,doc,wps,csv,prn,xls,et,ppt,dps,txt,rtf,docx,xlsx,pptx", new int[] { 4 });
	}

	private FileTypes() {
	}

	public static FileTypes getInstance() {
		if (instance == null) {
			instance = new FileTypes();
		}
		return instance;
	}

	/**
	 * Every extension and every id in one call map to the same array object, so both "jpg" and
	 * category 1 yield {0, 1}.
	 */
	private static void register(String exts, int[] type) {
		String[] items = exts.toLowerCase().split(",");
		for (String item : items) {
			extensionMap.put(item, type);
		}
		for (int t : type) {
			categoryMap.put(t, type);
		}
	}

	/**
	 * Returns null for an id that was never registered, such as 5.
	 */
	int[] getTypeIds(int category) {
		return (int[]) categoryMap.get(category);
	}

	/**
	 * @param extension
	 *            文件的后缀
	 * @return 支持该后缀的类型
	 */
	public int[] getIdsByExtension(String extension) {
		final int[] ret;
		if (TextUtils.isEmpty(extension)) {
			ret = new int[0];
		} else {
			// Keys were lowercased in register, so "JPG" matches. The returned array is the one
			// held in the map; an unknown extension gives a new empty array instead.
			int[] result = (int[]) extensionMap.get(extension.toLowerCase());
			ret = result == null ? (new int[0]) : result;
		}
		return ret;
	}

	/**
	 * @param category
	 *            种类的id
	 * @return 该种类下支持的后缀名，以‘,’分割
	 */
	public String getExtensions(int category) {
		if (category < 0 || category >= extensions.length)
			return null;
		return extensions[category];
	}

	/**
	 * @param extsStr
	 *            后缀名，以‘,’分割
	 * @return 对应的类型
	 */
	int[] getIdsByExtensions(String extsStr) {
		if (TextUtils.isEmpty(extsStr))
			return null;

		// Commas become slashes, so both "," and "/" work as separators. The HashSet drops
		// repeated ids, so "jpg,png" yields 0 and 1 once each, in set order rather than input
		// order.
		String string = extsStr.replaceAll(",", "/");
		String[] exts = string.split("/");
		HashSet set = new HashSet();
		for (String ext : exts) {
			int[] ids = getIdsByExtension(ext);
			for (int i : ids) {
				set.add(i);
			}
		}
		int[] ret = new int[set.size()];
		int i = 0;
		for (Iterator localIterator = set.iterator(); localIterator.hasNext(); i++) {
			ret[i] = ((Integer) localIterator.next()).intValue();
		}

		// Returns null rather than an empty array when no part matched a known extension.
		return set.size() <= 0 ? null : ret;
	}

	public String[] getTypeNames() {
		return typeNames;
	}

	public String[] getTypePrefixes() {
		return typePrefixes;
	}

	public int[] getSizeLimits() {
		return sizeLimits;
	}

	public int getTypeCount() {
		return typeNames.length;
	}

}
