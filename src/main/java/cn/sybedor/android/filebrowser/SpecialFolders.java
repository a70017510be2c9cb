/*
 * Maps virtual folder paths such as "/[Pictures]", the share root and "/" to a localized title,
 * description and icon. Ordinary paths fall back to the file name and to extension-based icons
 * from FileIcons. Every table lookup first goes through normalizePath, so a folder inside a user's
 * directory under the share root matches the same entry as the top-level folder. The table and
 * application context are static and are filled once, when the class loads.
 */
package cn.sybedor.android.filebrowser;

import android.content.Context;

import cn.sybedor.android.provider.KssFolder;
import cn.sybedor.android.service.SharePaths;
import cn.sybedor.android.utils.ContextUtils;
import cn.sybedor.android.utils.StorageUtils;
import cn.norvavio.livespace.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SpecialFolders {
	private static final Map<String, ActionType> specialFolders = new
			HashMap<String, ActionType>();

	/**
	 * Resolved at class load. getDisplayName and getDescription use it to turn the table's string
	 * resource ids into text.
	 */
	private static final Context appContext = ContextUtils.getContext();

	static {
		specialFolders.put("/[Pictures]", new ActionType("/[Pictures]",
				R.string.my_photo, R.string.my_photo_desc,
				R.drawable.system_icon_pic));
		specialFolders.put("/[MobileBackup]", new ActionType("/[MobileBackup]",
				R.string.my_bak, R.string.my_bak_desc,
				R.drawable.system_icon_backup));
		specialFolders.put("/[Videos]", new ActionType("/[Videos]",
				R.string.my_video, R.string.my_video_desc,
				R.drawable.system_icon_video));
		specialFolders.put("/[Music]", new ActionType("/[Music]",
				R.string.my_music, R.string.my_music_desc,
				R.drawable.system_icon_music));
		specialFolders.put("/[Documents]", new ActionType("/[Documents]",
				R.string.my_doc, R.string.my_doc_desc,
				R.drawable.system_icon_doc));
		specialFolders.put("/[Applications]", new ActionType(
				"/[Applications]", R.string.my_app, R.string.my_app_desc,
				R.drawable.system_icon_app));
		specialFolders.put("/[Pictures]/[MobilePhoto]",
				new ActionType("/[Pictures]/[MobilePhoto]", R.string.mobile_photo,
						R.string.mobile_photo_desc,
						R.drawable.system_icon_pic));

		specialFolders.put(
				SharePaths.ROOT,
				new ActionType(SharePaths.ROOT, R.string.shared_in_livespace,
						R.string.shared_in_livespace,
						R.drawable.system_icon_share));
		specialFolders.put("/", new ActionType("/", R.string.livespace,
				R.string.livespace,
				R.drawable.icon_file_folder));
	}

	/**
	 * After normalization the match is exact, so a form with a trailing slash such as
	 * "/[Pictures]/" is not special.
	 */
	public static boolean isSpecialFolder(String path) {
		path = normalizePath(path);
		return specialFolders.containsKey(path);
	}

	public static boolean isInShareRoot(String path) {
		return path.startsWith(KssFolder.getShareRoot());
	}

	public static String getDisplayName(String path) {
		return isSpecialFolder(path) ? appContext
				.getString(specialFolders.get(normalizePath(path)).titleRes)
				: StorageUtils.getFileName(path);
	}

	/**
	 * Walks from the end, prepending "/" plus the display name of each shorter prefix. Example:
	 * "/[Pictures]/[MobilePhoto]" first adds the mobile_photo title, then cuts at index 11 to
	 * "/[Pictures]" and adds the my_photo title, and stops when the last slash is at 0. "/" alone
	 * yields "/" plus the livespace title.
	 */
	public static String getDisplayPath(String path) {
		StringBuffer result = new StringBuffer();
		while (true) {
			int pos = path.lastIndexOf('/');
			if (pos == -1) {
				break;
			}
			result.insert(0, "/" + getDisplayName(path));
			if (pos == 0) {
				break;
			}
			path = path.substring(0, pos);
		}
		return result.toString();
	}

	public static String getDescription(String path) {
		return isSpecialFolder(path) ? appContext
				.getString(specialFolders.get(normalizePath(path)).descRes) : "";
	}

	/**
	 * Non-special paths hit the file system. Directories get the folder icon, and other files get
	 * the icon for their extension.
	 */
	public static int getIconResource(String path) {
		int res = R.drawable.icon_file_folder;
		if (isSpecialFolder(path)) {
			res = specialFolders.get(normalizePath(path)).iconRes;
		} else {
			File file = new File(path);
			res = file.isDirectory() ? R.drawable.icon_file_folder
					: FileIcons.getIconResource(StorageUtils.getExtension(file
							.getName()));
		}
		return res;
	}

	/**
	 * Strips the user folder from paths below the share root, so that the
	 * rest can be matched against the special folders.
	 */
	private static String normalizePath(String path) {
		// Example: ROOT + "/u1/[Pictures]" loses the prefix to give "u1/[Pictures]", then
		// everything before its first "/" to give "/[Pictures]". ROOT + "/u1" has no further slash
		// and is returned unchanged. ROOT itself lacks the trailing slash, so it matches its own
		// entry.
		String likeSharePath = SharePaths.ROOT + "/";
		if (path.startsWith(likeSharePath)) {
			StringBuffer buffer = new StringBuffer(path);
			buffer.delete(0, likeSharePath.length());
			int pos = buffer.indexOf("/");
			if (pos != -1) {
				buffer.delete(0, pos);
				path = buffer.toString();
			}
		}
		return path;
	}
}
