/*
 * Picks the icon for each file row: a static table from extension to drawable gives an immediate
 * placeholder, then Apk, Picture and Video files are handed to a FileIconRequester. The requester
 * either applies a cached icon or thumbnail at once or queues the view for its loader thread. Each
 * instance owns one requester and is its callback. stop passes through to the requester, which
 * drops queued requests and quits the loader thread.
 */
package cn.sybedor.android.filebrowser;

import android.content.Context;
import android.widget.ImageView;

import cn.sybedor.android.utils.StorageUtils;
import cn.norvavio.livespace.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileIcons implements FileIconCallback {

	private FileIconRequester iconRequester;

	/**
	 * Keys are lowercase and have no dot. getIconResource lowercases its argument before the
	 * lookup, so "JPG" finds the "jpg" entry. Several extensions share one drawable, e.g. rar and
	 * 7z.
	 */
	private static final Map<String, Integer> extensionIcons = new HashMap<String, Integer>();
	static {
		extensionIcons.put("txt", R.drawable.icon_file_text);
		extensionIcons.put("log", R.drawable.icon_file_text);

		extensionIcons.put("doc", R.drawable.icon_file_doc);
		extensionIcons.put("docx", R.drawable.icon_file_doc);
		extensionIcons.put("rtf", R.drawable.icon_file_doc);
		extensionIcons.put("dot", R.drawable.icon_file_doc);

		extensionIcons.put("xls", R.drawable.icon_file_xls);
		extensionIcons.put("xlsx", R.drawable.icon_file_xls);
		extensionIcons.put("xlt", R.drawable.icon_file_xls);

		extensionIcons.put("dps", R.drawable.icon_file_ppt);
		extensionIcons.put("ppt", R.drawable.icon_file_ppt);
		extensionIcons.put("pptx", R.drawable.icon_file_ppt);
		extensionIcons.put("pot", R.drawable.icon_file_ppt);

		extensionIcons.put("pps", R.drawable.icon_file_pps);

		extensionIcons.put("wps", R.drawable.icon_file_wps);
		extensionIcons.put("wpt", R.drawable.icon_file_wps);

		extensionIcons.put("et", R.drawable.icon_file_et);
		extensionIcons.put("ett", R.drawable.icon_file_et);

		extensionIcons.put("rar", R.drawable.icon_file_rar);
		extensionIcons.put("zip", R.drawable.icon_file_zip);
		extensionIcons.put("7z", R.drawable.icon_file_rar);

		extensionIcons.put("bmp", R.drawable.icon_file_picture);
		extensionIcons.put("jpg", R.drawable.icon_file_picture);
		extensionIcons.put("jpeg", R.drawable.icon_file_picture);
		extensionIcons.put("png", R.drawable.icon_file_picture);
		extensionIcons.put("gif", R.drawable.icon_file_picture);

		extensionIcons.put("wmv", R.drawable.icon_file_video);
		extensionIcons.put("rm", R.drawable.icon_file_video);
		extensionIcons.put("rmvb", R.drawable.icon_file_video);
		extensionIcons.put("avi", R.drawable.icon_file_video);
		extensionIcons.put("mpg", R.drawable.icon_file_video);
		extensionIcons.put("mpeg", R.drawable.icon_file_video);
		extensionIcons.put("mp4", R.drawable.icon_file_video);
		extensionIcons.put("3gp", R.drawable.icon_file_video);
		extensionIcons.put("3gpp", R.drawable.icon_file_video);
		extensionIcons.put("m4v", R.drawable.icon_file_video);
		extensionIcons.put("mkv", R.drawable.icon_file_video);

		extensionIcons.put("wav", R.drawable.icon_file_music);
		extensionIcons.put("mp3", R.drawable.icon_file_music);
		extensionIcons.put("wma", R.drawable.icon_file_music);
		extensionIcons.put("mid", R.drawable.icon_file_music);
		extensionIcons.put("midi", R.drawable.icon_file_music);
		extensionIcons.put("amr", R.drawable.icon_file_music);
		extensionIcons.put("amb", R.drawable.icon_file_music);
		extensionIcons.put("aac", R.drawable.icon_file_music);
		extensionIcons.put("ogg", R.drawable.icon_file_music);

		extensionIcons.put("xml", R.drawable.icon_file_code);
		extensionIcons.put("c", R.drawable.icon_file_code);
		extensionIcons.put("java", R.drawable.icon_file_code);
		extensionIcons.put("py", R.drawable.icon_file_code);
		extensionIcons.put("cpp", R.drawable.icon_file_code);
		extensionIcons.put("h", R.drawable.icon_file_code);
		extensionIcons.put("js", R.drawable.icon_file_code);
		extensionIcons.put("html", R.drawable.icon_file_code);
		extensionIcons.put("vbs", R.drawable.icon_file_code);

		extensionIcons.put("dll", R.drawable.icon_file_dll);
		extensionIcons.put("pdf", R.drawable.icon_file_pdf);
		extensionIcons.put("apk", R.drawable.icon_file_apk);
		extensionIcons.put("theme", R.drawable.icon_file_theme);
	}

	/**
	 * This list is kept apart from extensionIcons. It holds csv and prn, which have no icon entry,
	 * and lacks docx, xlsx and pptx, so isDocument matches only these nine extensions.
	 */
	private static List<String> documentExtensions = new ArrayList<String>();
	private static String[] documentExtensionArray = { "ppt", "doc", "wps",
			"csv", "prn", "xls", "et", "dps", "rtf" };
	static {
		for (String ext : documentExtensionArray) {
			documentExtensions.add(ext);
		}
	}

	public static boolean isDocument(String fileName) {
		// The extension is lowercased first, so "Report.DOC" counts as a document.
		String extension = StorageUtils.getExtension(fileName).toLowerCase();
		return FileIcons.documentExtensions.contains(extension);
	}

	/**
	 * Worked example: "Song.MP3" gives "mp3", which maps to icon_file_music. An extension with no
	 * entry, e.g. "bin", falls back to icon_file_other.
	 */
	public static int getIconResource(String extension) {
		Integer icon = extensionIcons.get(extension.toLowerCase());
		return icon != null ? icon : R.drawable.icon_file_other;
	}

	public FileIcons(Context context) {
		iconRequester = new FileIconRequester(context, this);
	}

	public void setFileIcon(File file, ImageView imageView) {
		String path = file.getAbsolutePath();
		String extension = StorageUtils.getExtension(path);
		FileCategory category = FileCategoryResolver.resolve(path);

		// The extension icon goes on first, so a recycled row drops the previous file's picture at
		// once, even when no further load happens.
		imageView.setImageResource(getIconResource(extension));
		// Removes any request still pending for this view's earlier file, so the loader's dispatch
		// pass does not apply that file's icon to this row.
		iconRequester.cancelLoad(imageView);

		// Starts true so that categories outside the switch keep the extension icon set above.
		// Only an Apk whose request is not answered from cache reaches the fallback below.
		boolean resolved = true;
		switch (category) {
		case Apk:
			resolved = iconRequester.requestIcon(imageView, path, 0, category);
			break;
		case Picture:
		case Video:
			// The media id is passed as 0, so the loader thread looks it up in MediaStore by path
			// before fetching the thumbnail.
			resolved = iconRequester.requestIcon(imageView, path, 0, category);
			// False means the thumbnail is not cached yet. The generic picture or video icon is
			// shown meanwhile, and resolved is forced true so icon_file_other does not replace it.
			if (!resolved) {
				imageView
						.setImageResource(category == FileCategory.Picture ? R.drawable.icon_file_picture
								: R.drawable.icon_file_video);
				resolved = true;
			}
			break;
		}

		// Only a pending Apk reaches this, so it shows icon_file_other rather than icon_file_apk
		// until its icon is loaded.
		if (!resolved) {
			imageView.setImageResource(R.drawable.icon_file_other);
		}
	}

	/**
	 * Quits the icon loading thread; called when the screen that owns these icons is destroyed.
	 */
	public void stop() {
		iconRequester.stop();
	}

	/**
	 * Left empty. The requester calls this after applying a cached icon during its dispatch pass,
	 * and nothing else needs clearing here.
	 */
	@Override
	public void clearIcon(ImageView imageView) {
	}
}
