/*
 * Passes id 0x3ea to the activity's performOperation and leaves the dialog for the platform to
 * close.
 */
package cn.sybedor.android.gallery;

import android.content.DialogInterface;

/** Delete confirmed: the picture is deleted. */
class ConfirmListener implements DialogInterface.OnClickListener {
    final ImageViewActivity activity;

    ConfirmListener(ImageViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.performOperation(0x3ea);
    }
}
