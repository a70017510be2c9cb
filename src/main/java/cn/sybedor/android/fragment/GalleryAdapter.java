/*
 * Works out on a worker thread where the cloud path is saved on the phone, then posts the file
 * action to the fragment's UI handler. Views may only be touched on that thread, so the worker
 * does nothing but the path lookup. Both the posted step and the failure branch put the operation
 * type back to 1.
 */
package cn.sybedor.android.fragment;

import java.io.File;

import cn.sybedor.service.Task;

/** Runs the pending action on a downloaded file: 0 opens it, 3 sends it to another app. */
class GalleryAdapter extends Task {
    final FileBrowserBaseFragment fragment;
    final String path;
    final int operationType;

    GalleryAdapter(FileBrowserBaseFragment fragment, String path, int operationType) {
        this.fragment = fragment;
        this.path = path;
        this.operationType = operationType;
    }

    @Override
    public void run() {
        try {
            // The File is made without checking it exists. When this task is run from
            // OpenRunnable, that check has already passed.
            final File file = new File(serviceHolder.getLocalFileService()
                    .getSavePath(serviceHolder.getAccount(), path));
            fragment.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (operationType == 0) {
                        fragment.openFile(file);
                    } else if (operationType == 3) {
                        fragment.shareFile(file);
                    }
                    // Any operation type other than 0 or 3 does nothing here except this reset to
                    // 1.
                    fragment.setOperationType(1);
                }
            });
        } catch (Exception e) {
            fragment.setOperationType(1);
        }
    }
}
