/*
 * Relays reload messages to a ThrottledCursorLoader. Each MSG_RELOAD calls reloadIfDue, which
 * reloads now or posts a delayed MSG_RELOAD; other codes are ignored.
 */
package cn.sybedor.android.throttle;

import android.os.Handler;
import android.os.Message;

class ThrottleHandler extends Handler {
    
    static final int MSG_RELOAD = 1000;
    
    final ThrottledCursorLoader loader;
    
    ThrottleHandler(ThrottledCursorLoader loader) {
        super();
        this.loader = loader;
    }

    /* (non-Javadoc)
     * @see android.os.Handler#handleMessage(android.os.Message)
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_RELOAD:
            this.loader.reloadIfDue();
            break;
        }
    }
}
