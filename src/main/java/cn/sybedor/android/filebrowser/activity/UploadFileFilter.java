/*
 * Rejects only hidden entries; used with FileCategoryResolver.loadFiles it lets the walk descend
 * into every visible folder.
 */
package cn.sybedor.android.filebrowser.activity;

import java.io.File;
import java.io.FileFilter;

/** Upload mode lists the folders and files that aren't hidden. */
class UploadFileFilter implements FileFilter {
    final LocalFileBrowserActivity activity;

    UploadFileFilter(LocalFileBrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean accept(File file) {
        return !file.isHidden();
    }
}
