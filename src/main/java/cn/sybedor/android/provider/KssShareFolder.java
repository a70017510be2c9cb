/*
 * Converts between the server paths of shared folders and their local paths under the share root,
 * and keeps the share_folders table and its cached ShareFolderMap in step. rebuild empties the
 * table, inserts one row per folder of a ShareInfo (owner id, name, collated server path) and then
 * resets the cache, so the next lookup reloads from the provider. toSharePath gives the share form
 * that ShareFolderMap.contains compares against. buildSharePath maps a path below a shared root to
 * its local path, and parserShareUser reads the owner segment back out of such a local path.
 */
package cn.sybedor.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import cn.sybedor.android.sdk.model.ShareInfo;
import cn.sybedor.android.sdk.model.SybedorFile;
import cn.sybedor.android.sdk.model.SybedorUser;
import cn.sybedor.android.utils.TableBuilder2;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The folders shared with the account. On the server a shared entry's path names its owner,
 * "/|owner|docs/a"; locally it lives at "<share root>/<owner>/docs/a". The share form of a server
 * path, "/|owner|/docs/a", splits the owner off as its own segment so a shared root can be found
 * by walking up the path.
 */
public class KssShareFolder implements BaseColumns {

    public static final String DATABASE = "kss_share_folder.db";
    public static final int DATABASE_VERSION = 1;
    public static final String TABLE_NAME = "share_folders";
    public static final String CONTENT_NAME = "share_folder";
    /**
     * Creates the share_folders table through ShareFolderTable.
     */
    public static final TableBuilder2 BUILDER = new ShareFolderTable(TABLE_NAME);

    /**
     * One cache per process, created by getMap with the first resolver it is given; resolvers
     * passed on later calls are ignored.
     */
    private static ShareFolderMap sMap;

    private KssShareFolder() {
    }

    public static Uri getContentUri() {
        return Uri.withAppendedPath(KssProvider.getBaseUri(), CONTENT_NAME);
    }

    /**
     * Synchronized so two threads calling at once can't each create a map.
     */
    public static synchronized ShareFolderMap getMap(ContentResolver resolver) {
        if (sMap == null) {
            sMap = new ShareFolderMap(resolver);
        }
        return sMap;
    }

    /** "/|owner|docs/a" gives "/|owner|/docs/a"; a path without an owner is only collated. */
    public static String toSharePath(String path) {
        // A null from collatePath passes through unchanged to the return.
        path = FileProvider.collatePath(path);
        if (path != null && path.startsWith("/|")) {
            // Trace: "/|7|docs/a" has its closing bar at index 3 and index 4 is 'd', so the result
            // is "/|7|" + "/" + "docs/a" = "/|7|/docs/a". A path already in share form, one that
            // ends at the bar such as "/|7|", or one with no closing bar (end is -1) is left as it
            // is.
            int end = path.indexOf('|', 2);
            if (end > 0 && end + 1 < path.length() && path.charAt(end + 1) != '/') {
                path = path.substring(0, end + 1) + "/" + path.substring(end + 1);
            }
        }
        return path;
    }

    /**
     * The local path of a shared entry: with no share root, the user's folder; otherwise the
     * root's name under it followed by the rest of path below the root.
     */
    public static String buildSharePath(String user, String shareRoot, String path) {
        String userPath = KssFolder.getShareRoot() + "/" + user;
        if (shareRoot == null) {
            return userPath;
        }
        // Both path and shareRoot are compared in share form. Example: shareRoot "/|7|/docs" and
        // path "/|7|docs/a" give "/|7|/docs/a", which becomes "<share root>/<user>/docs/a".
        String sharePath = toSharePath(path);
        if (!sharePath.startsWith(shareRoot)) {
            throw new IllegalArgumentException("Path " + path + " is not under " + shareRoot);
        }
        // The rest after the prefix is empty for the root itself, so the root maps to
        // "<user>/<root name>".
        return userPath + "/" + new File(shareRoot).getName()
                + sharePath.substring(shareRoot.length());
    }

    /** The user segment of a local "<share root>/<user>/..." path, or null. */
    public static String parserShareUser(String path) {
        // The trailing slash means only paths below the share root match, not the share root
        // itself.
        String root = KssFolder.getShareRoot() + "/";
        path = FileProvider.collatePath(path);
        if (path == null || !path.startsWith(root)) {
            return null;
        }
        // With limit 2, "<root>/alice/docs/a" splits into ["alice", "docs/a"]. An empty first
        // segment gives null.
        String[] sp = path.substring(root.length()).split("/", 2);
        return sp[0].length() > 0 ? sp[0] : null;
    }

    /** Replaces the stored share folders with those of info. */
    public static void rebuild(ContentResolver resolver, ShareInfo info) {
        // Every row is deleted first, so folders no longer shared disappear; with a null info or a
        // null share map the table is left empty.
        resolver.delete(getContentUri(), null, null);
        Map shareMap = info == null ? null : info.getShareMap();
        if (shareMap != null) {
            ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
            // Keys are cast to SybedorUser and values to a Set of SybedorFile; a user with a null
            // set adds no rows.
            for (Iterator it = shareMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                String userId = String.valueOf(((SybedorUser) entry.getKey()).user_id);
                Set files = (Set) entry.getValue();
                if (files == null) {
                    continue;
                }
                for (Object item : files) {
                    SybedorFile file = (SybedorFile) item;
                    ContentValues values = new ContentValues();
                    values.put("s_user_id", userId);
                    // The name comes from the share form, so "/|7|docs" becomes "/|7|/docs" and is
                    // named "docs", not "|7|docs".
                    values.put("name", new File(toSharePath(file.path)).getName());
                    values.put("path", FileProvider.collatePath(file.path));
                    rows.add(values);
                }
            }
            // All rows are built first and then inserted one call at a time.
            for (ContentValues row : rows) {
                resolver.insert(getContentUri(), row);
            }
        }
        // Reset after the writes so cached rows never outlive the table they were read from.
        getMap(resolver).reset();
    }
}
