/*
 * ROOT is read once from KssFolder when the class loads and never changes after that.
 */
package cn.sybedor.android.service;

import cn.sybedor.android.provider.KssFolder;

/** Where the folders shared with the user appear in the cloud tree. */
public final class SharePaths {
    public static final String ROOT = KssFolder.getShareRoot();

    private SharePaths() {
    }
}
