/*
 * On a tap, dismisses dialog 0 first and then hands the tapped view's id, boxed as the only
 * argument, to the activity's operation 0x3e9.
 */
package cn.sybedor.android.gallery;

import android.view.View;

/** The share dialog's options (a link, or the picture to another app). */
class OptionClickListener implements View.OnClickListener {
    final ImageViewActivity activity;

    OptionClickListener(ImageViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dismissDialog(0);
        activity.performOperation(0x3e9, new Object[]{Integer.valueOf(v.getId())});
    }
}
