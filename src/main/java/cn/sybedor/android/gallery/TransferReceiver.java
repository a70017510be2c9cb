/*
 * Forwards each transfer broadcast to the image viewer: it reads the TransItem parcelable extra
 * and calls onTransItemChanged with it.
 */
package cn.sybedor.android.gallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.sybedor.android.provider.TransItem;

/** A transfer changed: the viewer checks whether it is the picture on screen. */
class TransferReceiver extends BroadcastReceiver {
    final ImageViewActivity activity;

    TransferReceiver(ImageViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        TransItem item = intent.getParcelableExtra("IKscService.EXTRA_DATA");
        // A broadcast without that extra is dropped, so the activity never receives a null item.
        if (item != null) {
            activity.onTransItemChanged(item);
        }
    }
}
