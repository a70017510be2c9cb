/*
 * Runs ThumbStore's deferred work on the store's looper. MSG_TRIM calls trim, and MSG_LEVITATION
 * passes the key carried in obj to updateRecord.
 */
package cn.sybedor.android.service.impl;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ThumbStoreHandler extends Handler {

    final ThumbStore thumbStore;

    public ThumbStoreHandler(ThumbStore thumbStore, Looper looper) {
        super(looper);
        this.thumbStore = thumbStore;
    }

    static final int MSG_TRIM = 1; 
    static final int MSG_LEVITATION = 2;

    @Override
    public void handleMessage(Message msg) {
        
        String key;
        switch (msg.what) {
        case MSG_TRIM:
            thumbStore.trim();
            // Trim messages queued while this trim ran are dropped, since each trim checks the
            // current totals anyway.
            removeMessages(MSG_TRIM);
            break;
        case MSG_LEVITATION:
            key = (String) msg.obj;
            thumbStore.updateRecord(key);
            break;
        default:
            super.handleMessage(msg);
        }
    }

}
