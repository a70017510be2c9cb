/*
 * Static helpers for the folders table: they build its URI, convert between a path and its stored
 * form, and add or delete rows by path. Existence checks use the shared FolderMap, which is
 * created once for the first resolver passed to getMap and reused for every later caller.
 */
package cn.sybedor.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import cn.sybedor.android.utils.TableBuilder2;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The folders table: one row per directory path (the root stored as ""), whose fid the entities
 * of that directory carry as folder_id. Rows are written through the provider's /folder URI and
 * mirrored by a process-wide FolderMap.
 */
public final class KssFolder {

    public static final TableBuilder2 TABLE = new FolderTable("folders");

    private static final String SHARE_ROOT = "/sharebox";

    private static FolderMap sMap;

    private KssFolder() {
    }

    public static String getShareRoot() {
        return SHARE_ROOT;
    }

    static Uri getContentUri() {
        return Uri.withAppendedPath(KssProvider.getBaseUri(), "folder");
    }

    /**
     * Locked so that concurrent first calls still share one map.
     */
    public static synchronized FolderMap getMap(ContentResolver resolver) {
        if (sMap == null) {
            sMap = new FolderMap(resolver);
        }
        return sMap;
    }

    /**
     * stored=false turns a path into the stored form ("/" becomes "", a trailing '/' goes);
     * stored=true turns a stored path back into a path ("" becomes "/").
     */
    public static String formatPath(String path, boolean stored) {
        if (path == null) {
            return null;
        }
        // Example: stored "" becomes "/", and "/" passed with stored=false becomes "" after
        // collatePath.
        if (stored) {
            return path.length() == 0 ? "/" : path;
        }
        path = FileProvider.collatePath(path);
        return "/".equals(path) ? "" : path;
    }

    /** Inserts the folders not known yet. */
    public static void addFolders(ContentResolver resolver, Collection<String> paths) {
        FolderMap map = getMap(resolver);
        ArrayList<ContentValues> values = new ArrayList<ContentValues>();
        for (String path : paths) {
            String folder = formatPath(path, false);
            // Only folders missing from the cache are inserted, all in one bulkInsert; nothing
            // here adds them to the FolderMap.
            if (folder != null && map.getFolderId(folder) == null) {
                ContentValues value = new ContentValues();
                value.put("parent", folder);
                values.add(value);
            }
        }
        if (!values.isEmpty()) {
            resolver.bulkInsert(getContentUri(),
                    values.toArray(new ContentValues[values.size()]));
        }
    }

    public static void removeFolders(ContentResolver resolver, Collection<String> paths) {
        FolderMap map = getMap(resolver);
        for (String path : paths) {
            // Paths the cache does not know are skipped. Each known folder is deleted through its
            // own /folder/<fid> URI.
            Integer fid = map.getFolderId(path);
            if (fid != null) {
                resolver.delete(Uri.withAppendedPath(getContentUri(), fid.toString()), null, null);
            }
        }
    }
}
