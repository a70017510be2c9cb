/*
 * A dialog button that queues the open action (type 0) for the fragment's first selected path on
 * the task executor. GalleryAdapter uses whatever copy is saved locally and starts no download.
 */
package cn.sybedor.android.fragment;

import android.content.DialogInterface;

import cn.sybedor.service.TaskExecutor;

/** The local copy changed: view it as it is. */
class HideBarsRunnable implements DialogInterface.OnClickListener {
    final FileBrowserBaseFragment fragment;

    HideBarsRunnable(FileBrowserBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        TaskExecutor.execute(new GalleryAdapter(fragment, fragment.getFirstSelectedPath(), 0));
    }
}
