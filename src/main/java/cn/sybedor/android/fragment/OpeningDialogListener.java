/*
 * Keeps the task id of the download the opening dialog waits on. On cancel it stops that transfer
 * through fileOperator with false as the second argument, and resets the fragment's operation type
 * to 1.
 */
package cn.sybedor.android.fragment;

import android.content.DialogInterface;

/** Cancelling the "opening" dialog cancels its download. */
class OpeningDialogListener implements DialogInterface.OnCancelListener {
    final FileBrowserBaseFragment fragment;
    final int taskId;

    OpeningDialogListener(FileBrowserBaseFragment fragment, int taskId) {
        this.fragment = fragment;
        this.taskId = taskId;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        fragment.fileOperator.cancelTransfer(taskId, false);
        fragment.setOperationType(1);
    }
}
