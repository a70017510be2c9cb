/*
 * Reads the fragment's first selected path, sets its operation type to 0, and calls openDown with
 * that path's parent, the path itself and true.
 */
package cn.sybedor.android.fragment;

import android.content.DialogInterface;

/** The local copy changed: download the cloud file again and open it. */
class ConfirmListener implements DialogInterface.OnClickListener {
    final FileBrowserBaseFragment fragment;

    ConfirmListener(FileBrowserBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String path = fragment.getFirstSelectedPath();
        fragment.setOperationType(0);
        fragment.fileOperator.openDown(new java.io.File(path).getParent(), path, true);
    }
}
