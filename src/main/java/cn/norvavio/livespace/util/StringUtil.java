package cn.norvavio.livespace.util;

/**
 * String and path helpers of the file-space client.
 */
public class StringUtil {
	public static String stringWithFormat(String format, Object... args) {
		return String.format(format, args);
	}

	/** Index of the last '/', or -1. */
	public static int getPathLastIndex(String path) {
		return path.lastIndexOf('/');
	}

	/** Index of the extension's dot in the last component, or -1. */
	private static int extensionDot(String path) {
		int dot = path.lastIndexOf('.');
		return dot > getPathLastIndex(path) ? dot : -1;
	}

	/** The name with only its extension in lower case. */
	public static String lowerCaseExtension(String name) {
		if (name == null)
			return null;
		int dot = extensionDot(name);
		return dot < 0 ? name : name.substring(0, dot) + name.substring(dot).toLowerCase();
	}

	/** The extension without its dot, or "" when there is none. */
	public static String pathExtension(String path) {
		if (path == null)
			return "";
		int dot = extensionDot(path);
		return dot < 0 ? "" : path.substring(dot + 1);
	}

	public static String stringByDeletingPathExtension(String path) {
		int dot = extensionDot(path);
		return dot < 0 ? path : path.substring(0, dot);
	}

	public static String stringByAppendingPathExtension(String path, String ext) {
		return (ext == null || ext.length() == 0) ? path : path + "." + ext;
	}

	public static String stringByAppendingPathComponent(String dir, String name) {
		return dir.endsWith("/") ? dir + name : dir + "/" + name;
	}

	/** The last path component. */
	public static String getNamePart(String path) {
		return path == null ? null : path.substring(getPathLastIndex(path) + 1);
	}

	/** The path without its last component (and its '/'). */
	public static String getNameDelLastPath(String path) {
		if (path == null)
			return null;
		int pos = getPathLastIndex(path);
		return pos < 0 ? path : path.substring(0, pos);
	}

	public static boolean isHave(String[] array, String s) {
		if (array == null)
			return false;
		for (String a : array) {
			if (a != null && a.equals(s))
				return true;
		}
		return false;
	}

	/** The items joined with sep; null for a null array. */
	public static String mergeString(String[] items, String sep) {
		if (items == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0)
				sb.append(sep);
			sb.append(items[i]);
		}
		return sb.toString();
	}

	/** The parts of s between sep; none for a null or empty s. */
	public static String[] splitString(String s, String sep) {
		if (s == null || s.length() == 0)
			return new String[0];
		return s.split(java.util.regex.Pattern.quote(sep), -1);
	}
}
