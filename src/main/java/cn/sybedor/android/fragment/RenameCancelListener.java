/*
 * A dialog button that does exactly what leaving the file-exists dialog does.
 * PasteCancelListener.skip ends a single paste or moves a batch on.
 */
package cn.sybedor.android.fragment;

import android.content.DialogInterface;

/** Cancelling the rename-and-retry dialog skips this file. */
class RenameCancelListener implements DialogInterface.OnClickListener {
    final FileBrowserBaseFragment fragment;

    RenameCancelListener(FileBrowserBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PasteCancelListener.skip(fragment);
    }
}
