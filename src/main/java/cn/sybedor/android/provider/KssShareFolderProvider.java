/*
 * Serves the share_folders table through SimpleSubProvider. Its one call method empties the table
 * in the database and then resets the cached ShareFolderMap, so the next lookup reloads.
 */
package cn.sybedor.android.provider;

import android.os.Bundle;

/**
 * Sub-provider for share_folders; it answers share_folder_rebuild, sent when the file tree is
 * rebuilt, by emptying the table.
 */
public class KssShareFolderProvider extends SimpleSubProvider {

    public static final String CALL_REBUILD_DB = "share_folder_rebuild";

    public KssShareFolderProvider(KssProvider self, String authority) {
        super(self, authority, KssShareFolder.class);
    }

    @Override
    protected String[] getCallMathed() {
        return new String[] { CALL_REBUILD_DB };
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (CALL_REBUILD_DB.equals(method)) {
            // Deletes through the open helper rather than the resolver; any other method does
            // nothing and returns null.
            mOpenHelper.getWritableDatabase().delete(TABLE_NAME, null, null);
            KssShareFolder.getMap(mResolver).reset();
        }
        return null;
    }
}
