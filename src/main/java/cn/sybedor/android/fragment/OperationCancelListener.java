/*
 * Sets only the fragment's deleteAborted flag. UiHandler checks that flag before it sends each
 * next request, so the request already sent still finishes.
 */
package cn.sybedor.android.fragment;

import android.content.DialogInterface;

/** Cancelling a running batch stops it after the current step. */
class OperationCancelListener implements DialogInterface.OnCancelListener {
    final FileBrowserBaseFragment fragment;

    OperationCancelListener(FileBrowserBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        fragment.deleteAborted = true;
    }
}
