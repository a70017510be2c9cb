/*
 * Keeps share_folders rows in memory as string triples. They are read once through the resolver on
 * the first lookup and read again after reset(). contains matches a share-form path against each
 * row's path converted to share form, and getFolderPath finds a row by owner id and name. All
 * public methods synchronize on the map.
 */
package cn.sybedor.android.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Cache of share_folders, loaded on first use and after reset().
 */
public class ShareFolderMap {
    private final ContentResolver mResolver;
    /** rows of { s_user_id, name, server path } */
    private final ArrayList<String[]> mFolders = new ArrayList<String[]>();
    /**
     * Set before the query runs, so a failed or empty read isn't retried until reset().
     */
    private boolean mLoaded;

    ShareFolderMap(ContentResolver resolver) {
        mResolver = resolver;
    }

    private void load() {
        if (mLoaded) {
            return;
        }
        mLoaded = true;
        Cursor cursor = mResolver.query(KssShareFolder.getContentUri(),
                new String[] { "s_user_id", "name", "path" }, null, null, null);
        try {
            // A null cursor leaves the cache empty.
            while (cursor != null && cursor.moveToNext()) {
                mFolders.add(new String[] {
                        cursor.getString(0), cursor.getString(1), cursor.getString(2) });
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public synchronized void reset() {
        mFolders.clear();
        mLoaded = false;
    }

    /** Whether sharePath, in share form, is a shared folder's root. */
    public synchronized boolean contains(String sharePath) {
        load();
        for (String[] folder : mFolders) {
            // Each stored path is converted on every call, in a linear scan.
            if (TextUtils.equals(KssShareFolder.toSharePath(folder[2]), sharePath)) {
                return true;
            }
        }
        return false;
    }

    /** The server path of the folder named folderName that user sid shares, or null. */
    public synchronized String getFolderPath(String sid, String folderName) {
        load();
        for (String[] folder : mFolders) {
            // With duplicate owner and name pairs, the first row read wins.
            if (TextUtils.equals(folder[0], sid) && TextUtils.equals(folder[1], folderName)) {
                return folder[2];
            }
        }
        return null;
    }
}
