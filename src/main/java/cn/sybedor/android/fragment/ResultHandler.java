/*
 * A dialog button whose only act is to show the fragment's dialog 8. Nothing is uploaded from this
 * listener.
 */
package cn.sybedor.android.fragment;

import android.content.DialogInterface;

/** The local copy changed: offer to upload it over the cloud file. */
class ResultHandler implements DialogInterface.OnClickListener {
    final FileBrowserBaseFragment fragment;

    ResultHandler(FileBrowserBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.showDialog(8);
    }
}
