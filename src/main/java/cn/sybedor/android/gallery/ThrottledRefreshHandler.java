/*
 * Throttles FlipGalleryAdapter's refresh. Message 1 calls notifyChanged at once if a second has
 * passed since the last call; otherwise it is replaced by one delayed until that second is up.
 */
package cn.sybedor.android.gallery;

import android.os.Handler;
import android.os.Message;

class ThrottledRefreshHandler extends Handler {

    final FlipGalleryAdapter adapter;
    
    private long lastRefreshTime;

    ThrottledRefreshHandler(FlipGalleryAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // refresh at most once per second
                long now = System.currentTimeMillis();
                long period = now - lastRefreshTime;
                if (period < 1000l) {
                    removeMessages(1);
                    // For example, a message 400 ms after the last refresh is reposted with a 600
                    // ms delay; removing first keeps only one pending.
                    sendEmptyMessageDelayed(1, 1000l - period);
                } else {
                    lastRefreshTime = now;
                    adapter.notifyChanged();
                }
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
