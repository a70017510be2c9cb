/*
 * Throttles GalleryItemAdapter's redraws on the main thread. Codes 2 and 3 end in
 * notifyDataSetChanged and code 1 ends in notifyChanged, each at most once per second with its own
 * timestamp.
 */
package cn.sybedor.android.gallery;

import android.os.Handler;
import android.os.Message;

class GalleryItemRefreshHandler extends Handler{

    final GalleryItemAdapter adapter;
    private long lastRefreshTime = 0 ;
    private long lastNotifyTime = 0 ;
    
    GalleryItemRefreshHandler(GalleryItemAdapter adapter){
        this.adapter = adapter;
    }
    
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 2:
            case 3:
                // redraw the list at most once per second
                long now = System.currentTimeMillis();
                long period = now - lastNotifyTime;
                // A message that arrives too early is replaced by one delayed for the rest of the
                // second; for example, 300 ms after the last redraw it waits 700 ms. An early code
                // 3 is rescheduled as code 2.
                if(period<1000l){
                    removeMessages(2);
                    sendEmptyMessageDelayed(2, 1000l-period);
                }else{
                    lastNotifyTime = now;
                    adapter.notifyDataSetChanged();
                }
                break;
            case 1:
                now = System.currentTimeMillis();
                period = now - lastRefreshTime;
                if(period<1000l){
                    removeMessages(1);
                    sendEmptyMessageDelayed(1, 1000l-period);
                }else{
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
