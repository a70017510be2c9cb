/*
 * Keeps two HashMaps, stored path to fid and fid to path, always changed together through put. All
 * reads go through load, which fills both maps once from the folders table's fid and parent
 * columns; clear forces a reload on the next read. Writers such as putFolder and updateFolder
 * change the maps in place instead of reloading. Level-range queries scan every cached path.
 */
package cn.sybedor.android.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache of the folders table, path to fid and back, loaded on first use and after clear(). Paths
 * may be given in either form; the root folder is "" (fid 2), and the null path is fid 1, the
 * folder the root entry itself sits in. A folder's level below a path counts its extra segments:
 * the path itself is level 0, its subfolders level 1.
 */
public class FolderMap {
    private final ContentResolver mResolver;
    private final HashMap<String, Integer> mIds = new HashMap<String, Integer>();
    private final HashMap<Integer, String> mPaths = new HashMap<Integer, String>();
    private boolean mLoaded;

    FolderMap(ContentResolver resolver) {
        mResolver = resolver;
    }

    private void load() {
        if (mLoaded) {
            return;
        }
        // Set before the query runs, so a null or failing cursor is not tried again until clear()
        // is called.
        mLoaded = true;
        Cursor cursor = mResolver.query(KssFolder.getContentUri(),
                new String[] { "fid", "parent" }, null, null, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                // Following the projection, column 1 is parent and column 0 is fid. Rows with a
                // null parent are skipped.
                if (!cursor.isNull(1)) {
                    put(cursor.getString(1), cursor.getInt(0));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Any older path the fid had stays in mIds; for that reason updateFolder removes the fid
     * first.
     */
    private void put(String path, int fid) {
        mIds.put(path, fid);
        mPaths.put(fid, path);
    }

    public synchronized void clear() {
        mIds.clear();
        mPaths.clear();
        mLoaded = false;
    }

    /** null when the folder has no row. */
    public synchronized Integer getFolderId(String path) {
        // The null path returns fid 1 without loading the cache.
        if (path == null) {
            return 1;
        }
        load();
        return mIds.get(KssFolder.formatPath(path, false));
    }

    /** Finds the folder, adding its row when it has none. */
    public int getIdByPath(String path) {
        // Not locked as a whole: the first lookup, the insert and the second lookup each lock on
        // their own.
        Integer fid = getFolderId(path);
        if (fid == null) {
            ContentValues values = new ContentValues();
            values.put("parent", KssFolder.formatPath(path, false));
            Uri uri = mResolver.insert(KssFolder.getContentUri(), values);
            if (uri != null) {
                // The new row goes into the cache at once, so the second lookup finds it without a
                // reload. A failed insert clears the cache, so that lookup reads the table again;
                // -1 is returned if the folder is still missing.
                putFolder(values.getAsString("parent"), (int) ContentUris.parseId(uri));
            } else {
                clear();
            }
            fid = getFolderId(path);
        }
        return fid == null ? -1 : fid;
    }

    public synchronized String getFolderPath(int fid) {
        load();
        String path = mPaths.get(fid);
        return path == null ? null : KssFolder.formatPath(path, true);
    }

    /**
     * Example: base "/a" and path "/a/b/c" leave "/b/c", which has two slashes, so the level is 2.
     * "/ab" fails the "/a/" prefix test and gives -1, which keeps out siblings that share a
     * prefix. With the root base "", every path counts its own slashes, so "/a" is level 1.
     */
    private static int level(String base, String path) {
        if (path.equals(base)) {
            return 0;
        }
        if (base.length() > 0) {
            if (!path.startsWith(base + "/")) {
                return -1;
            }
            path = path.substring(base.length());
        }
        int count = 0;
        for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) == '/') {
                count++;
            }
        }
        return count;
    }

    /** The stored paths of the folders from level from to level to below path. */
    private synchronized ArrayList<Map.Entry<String, Integer>> find(String path, int from, int to) {
        load();
        ArrayList<Map.Entry<String, Integer>> result = new ArrayList<Map.Entry<String, Integer>>();
        String base = KssFolder.formatPath(path, false);
        // Scans the whole cache. The result follows HashMap order and is not sorted.
        for (Map.Entry<String, Integer> entry : mIds.entrySet()) {
            int level = level(base, entry.getKey());
            if (level >= from && level <= to) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * The fids from level from to level to below path; the null path has only fid 1. The last
     * two arguments are unused (callers pass null).
     */
    public Integer[] getFolderIds(String path, int from, int to, Object unused, Object unused2) {
        if (path == null) {
            // Only from matters here: from 0 gives fid 1, and any other value gives an empty
            // array.
            return from == 0 ? new Integer[] { 1 } : new Integer[0];
        }
        ArrayList<Map.Entry<String, Integer>> found = find(path, from, to);
        Integer[] ids = new Integer[found.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = found.get(i).getValue();
        }
        return ids;
    }

    /** Stored paths of the folders from level from to level to below path. */
    public String[] getSubFolders(String path, int from, int to) {
        ArrayList<Map.Entry<String, Integer>> found = find(path, from, to);
        String[] paths = new String[found.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = found.get(i).getKey();
        }
        return paths;
    }

    public synchronized void putFolder(String path, int fid) {
        if (path != null && fid > 0) {
            put(KssFolder.formatPath(path, false), fid);
        }
    }

    public synchronized void putFolders(String[] paths, int[] fids) {
        // fids must be at least as long as paths, or the loop throws.
        for (int i = 0; i < paths.length; i++) {
            putFolder(paths[i], fids[i]);
        }
    }

    public synchronized void updateFolder(int fid, String path) {
        removeFolder(fid);
        putFolder(path, fid);
    }

    public synchronized void removeFolder(int fid) {
        String path = mPaths.remove(fid);
        if (path != null) {
            mIds.remove(path);
        }
    }
}
