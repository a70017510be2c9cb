/*
 * Handles the cancel side of the same dialog. Back or a touch outside also ends in
 * PasteCancelListener.skip, so a batch is not left waiting.
 */
package cn.sybedor.android.fragment;

import android.content.DialogInterface;

/** Leaving the rename-and-retry dialog skips this file. */
class RenameDismissListener implements DialogInterface.OnCancelListener {
    final FileBrowserBaseFragment fragment;

    RenameDismissListener(FileBrowserBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        PasteCancelListener.skip(fragment);
    }
}
