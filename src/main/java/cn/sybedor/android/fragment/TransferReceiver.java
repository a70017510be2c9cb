/*
 * Closes the fragment's current dialog first, then acts on the first selected path. The link
 * button shows a waiting dialog and asks fileOperator for a link. Otherwise, nameSelectMode 0
 * opens dialog 7, and any other value sets operation type 3 and starts the open task.
 */
package cn.sybedor.android.fragment;

import android.view.View;

import cn.norvavio.livespace.R;

/**
 * The share dialog's options: a link, or to others: a folder to another user by mail, a file to
 * another app (after it is downloaded).
 */
class TransferReceiver implements View.OnClickListener {
    final FileBrowserBaseFragment fragment;

    TransferReceiver(FileBrowserBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        FileBrowserBaseFragment f = fragment;
        if (f.currentDialog != null) {
            f.currentDialog.dismiss();
        }
        String path = f.getFirstSelectedPath();
        if (v.getId() == R.id.file_share_link) {
            f.showWaitingDialog(R.string.operation_share_link_generating);
            f.fileOperator.shareLink(path, null, true);
        } else if (f.nameSelectMode == 0) {
            f.showDialog(7);
        } else {
            f.setOperationType(3);
            f.startOpenTask(3, path);
        }
    }
}
