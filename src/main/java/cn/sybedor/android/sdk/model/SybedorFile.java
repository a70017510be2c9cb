/*
 * Holds one cloud entry's metadata, built from JSON by fromJson, which recurses into children so
 * that a listed folder carries its whole subtree. listFromJson turns an array into a list of such
 * entries for FileSyncInfo and ShareInfo. The folder flag is private and is read through isFile
 * and isDirectory.
 */
package cn.sybedor.android.sdk.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * A file or folder on the cloud drive; a listed folder holds its children.
 */
public class SybedorFile {
	public String path;
	public String file_id;
	public String sha1;
	public String rev;
	public long size;
	public Date create_time;
	public Date modify_time;
	public boolean is_deleted;
	private boolean mFolder;
	private final List mChildren = new ArrayList();

	public SybedorFile() {
	}

	/** A folder holding the given entries. */
	public SybedorFile(String path, Collection children) {
		this.path = path;
		mFolder = true;
		// A null collection gives a folder with no children.
		if (children != null)
			mChildren.addAll(children);
	}

	public static SybedorFile fromJson(JSONObject json) {
		SybedorFile f = new SybedorFile();
		f.path = json.optString("path", null);
		f.file_id = json.optString("file_id", null);
		f.sha1 = json.optString("sha1", null);
		f.rev = json.optString("rev", null);
		// A missing size reads as 0, and missing flags below read as false.
		f.size = json.optLong("size");
		// Times are read as epoch milliseconds, so 1000 means one second after the epoch; absent
		// keys leave null rather than the epoch itself.
		f.create_time = json.has("create_time") ? new Date(json.optLong("create_time")) : null;
		f.modify_time = json.has("modify_time") ? new Date(json.optLong("modify_time")) : null;
		f.is_deleted = json.optBoolean("is_deleted");
		f.mFolder = json.optBoolean("is_dir");
		// A missing children array leaves the list empty, whether the entry is a file or a folder.
		JSONArray children = json.optJSONArray("children");
		for (int i = 0; children != null && i < children.length(); i++)
			f.mChildren.add(fromJson(children.optJSONObject(i)));
		return f;
	}

	static List listFromJson(JSONArray array) {
		List list = new ArrayList();
		for (int i = 0; array != null && i < array.length(); i++)
			list.add(fromJson(array.optJSONObject(i)));
		return list;
	}

	public boolean isFile() {
		return !mFolder;
	}

	public boolean isDirectory() {
		return mFolder;
	}

	/** The listed children (SybedorFile); a mutable list. */
	public List getChildren() {
		return mChildren;
	}
}
