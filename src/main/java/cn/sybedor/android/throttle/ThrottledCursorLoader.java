package cn.sybedor.android.throttle;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

/**
 * A loader whose reloads are throttled so they start at most once per interval.
 */
public class ThrottledCursorLoader extends android.support.v4.content.CursorLoader {

    private int interval = 2000; // Default: 2 seconds
    private long lastLoadTime = 0;
    
    //package-private
    Handler handler = new ThrottleHandler(this);

    public ThrottledCursorLoader(Context context, Uri uri,
                                 String[] projection,
                                 String selection,
                                 String[] selectionArgs,
                                 String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }
    
    /**
     * Removing the pending message first keeps at most one delayed reload queued, so a burst of
     * requests becomes one reload. With interval 2000 and the last load 500 ms ago, the reload is
     * posted 1500 ms later.
     */
    void reloadIfDue() {
        long tm = System.currentTimeMillis();
        long dur = tm - lastLoadTime;
        
        //Remove previous pending task
        handler.removeMessages(1000);
        
        if (dur >= interval) { // If due, reload right now
            super.onContentChanged();
            // The timestamp is taken after super.onContentChanged() returns, so the interval counts from the end
            // of that call.
            lastLoadTime = System.currentTimeMillis();
        } else { // Schedule a reload in future
            handler.sendEmptyMessageDelayed(1000, interval - dur);
        }
    }
    
    /**
     * Requests are routed through the handler so that every reload passes the interval check in
     * reloadIfDue.
     */
    @Override
    public void onContentChanged() {
        // Let the handler decide when to reload.
        handler.sendEmptyMessage(1000);
    }
    
    /**
     * Negative values are ignored and the previous interval is kept.
     */
    public void setInterval(int interval) {
        if (interval >= 0) {
            this.interval = interval;
        }
    }
}
