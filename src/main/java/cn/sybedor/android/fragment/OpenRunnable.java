/*
 * Finds the local save path of the cloud path on a worker thread and chooses between two routes.
 * When a local file exists, GalleryAdapter runs in place with this task's service holder.
 * Otherwise fileOperator starts a download, passing the path's parent folder and the path.
 */
package cn.sybedor.android.fragment;

import java.io.File;

import cn.sybedor.service.Task;

/**
 * Opens (0) or sends (3) a cloud file: its local copy when there is one, else it is downloaded
 * first and the action runs when the download ends.
 */
class OpenRunnable extends Task {
    final FileBrowserBaseFragment fragment;
    final String path;
    final int operationType;

    OpenRunnable(FileBrowserBaseFragment fragment, String path, int operationType) {
        this.fragment = fragment;
        this.path = path;
        this.operationType = operationType;
    }

    @Override
    public void run() {
        try {
            String local = serviceHolder.getLocalFileService().getSavePath(serviceHolder.getAccount(), path);
            // A null save path, a folder or a missing file all count as having no local copy, so
            // the download route is taken.
            if (local != null && new File(local).isFile()) {
                new GalleryAdapter(fragment, path, operationType).runWith(serviceHolder);
            } else {
                fragment.fileOperator.openDown(new File(path).getParent(), path, true);
            }
        } catch (Exception e) {
            // If the lookup or the download request throws, the operation type goes back to 1, so
            // no action is left pending.
            fragment.setOperationType(1);
        }
    }
}
