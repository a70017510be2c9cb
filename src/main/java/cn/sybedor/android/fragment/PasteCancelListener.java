/*
 * Cancelling the file-exists dialog calls skip, which the rename listeners also use.
 */
package cn.sybedor.android.fragment;

import android.content.DialogInterface;

/** Leaving the "file exists" dialog skips this file: a batch goes on, a single paste ends. */
class PasteCancelListener implements DialogInterface.OnCancelListener {
    final FileBrowserBaseFragment fragment;

    PasteCancelListener(FileBrowserBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        skip(fragment);
    }

    /**
     * The message depends on state. With no batch running, skip only closes the waiting dialog.
     * During a batch it posts 308 when operationData's type is 8, and 302 otherwise, including
     * when operationData is null. UiHandler handles both by moving one path on.
     */
    static void skip(FileBrowserBaseFragment fragment) {
        if (!fragment.operating) {
            fragment.dismissWaitingDialog();
        } else if (fragment.operationData != null && fragment.operationData.getInt("extra_operation_type") == 8) {
            fragment.uiHandler.sendEmptyMessage(308);
        } else {
            fragment.uiHandler.sendEmptyMessage(302);
        }
    }
}
