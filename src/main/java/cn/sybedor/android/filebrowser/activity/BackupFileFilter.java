/*
 * Accepts only visible directories, so a listing through this filter never contains files, visible
 * or hidden.
 */
package cn.sybedor.android.filebrowser.activity;

import java.io.File;
import java.io.FileFilter;

/** Backup and download modes list only the folders that aren't hidden. */
class BackupFileFilter implements FileFilter {
    final LocalFileBrowserActivity activity;

    BackupFileFilter(LocalFileBrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean accept(File file) {
        return file.isDirectory() && !file.isHidden();
    }
}
