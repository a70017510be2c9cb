/*
 * A dialog button with two outcomes. While a batch is running, it posts 305 to the fragment's UI
 * handler, which moves the batch on by one path. With no batch running, it only closes the waiting
 * dialog.
 */
package cn.sybedor.android.fragment;

import android.content.DialogInterface;

/** Ignoring a failed delete goes on with the next file. */
class IgnoreListener implements DialogInterface.OnClickListener {
    final FileBrowserBaseFragment fragment;

    IgnoreListener(FileBrowserBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (fragment.operating) {
            fragment.uiHandler.sendEmptyMessage(305);
        } else {
            fragment.dismissWaitingDialog();
        }
    }
}
