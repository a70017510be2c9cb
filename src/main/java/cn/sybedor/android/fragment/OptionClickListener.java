/*
 * On a worker thread, sets the fragment's localCopyReady flag. It becomes true only when the save
 * path exists and is a file. It becomes false for a null path, a folder, a missing file or any
 * exception in the lookup.
 */
package cn.sybedor.android.fragment;

import cn.sybedor.android.provider.KssFile;
import cn.sybedor.service.Task;

/** When a file's menu opens: notes whether the file is already on the phone. */
class OptionClickListener extends Task {
    final FileBrowserBaseFragment fragment;
    final KssFile file;

    OptionClickListener(FileBrowserBaseFragment fragment, KssFile file) {
        this.fragment = fragment;
        this.file = file;
    }

    @Override
    public void run() {
        try {
            String local = serviceHolder.getLocalFileService().getSavePath(serviceHolder.getAccount(), file.getPath());
            fragment.localCopyReady = local != null && new java.io.File(local).isFile();
        } catch (Exception e) {
            fragment.localCopyReady = false;
        }
    }
}
