/*
 * Reads a TransItem parcel from the intent extra and passes it to the fragment. An intent without
 * the item, or one that arrives while the fragment is not added, is dropped.
 */
package cn.sybedor.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.sybedor.android.provider.TransItem;

/** A transfer's progress or end, from KscTransportService. */
class TransReceiver extends BroadcastReceiver {
    final FileBrowserBaseFragment fragment;

    TransReceiver(FileBrowserBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        TransItem item = intent.getParcelableExtra("IKscService.EXTRA_DATA");
        if (item != null && fragment.isAdded()) {
            fragment.handleTransItem(item);
        }
    }
}
