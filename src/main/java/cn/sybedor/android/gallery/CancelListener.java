/*
 * A dialog button that only dismisses its dialog, so the picture stays as it is.
 */
package cn.sybedor.android.gallery;

import android.content.DialogInterface;

/** Delete not confirmed. */
class CancelListener implements DialogInterface.OnClickListener {
    final ImageViewActivity activity;

    CancelListener(ImageViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
