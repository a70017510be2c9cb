/*
 * A dialog button whose only act is to open dialog 13. The batch index does not move until a later
 * step message arrives.
 */
package cn.sybedor.android.fragment;

import android.content.DialogInterface;

/** Paste under another name: asks for the name. */
class RenameRetryListener implements DialogInterface.OnClickListener {
    final FileBrowserBaseFragment fragment;

    RenameRetryListener(FileBrowserBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.showDialog(13);
    }
}
