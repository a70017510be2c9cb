/*
 * Handler on the shared KscService event thread that puts each message under the watchdog with
 * this handler as target. Exceptions from the handling are logged under its name and swallowed.
 */
package cn.sybedor.android.service;

import android.os.Handler;
import android.os.Message;

import cn.sybedor.android.logging.Logger;

public class NamedHandler extends Handler {
    
    public final String name;
    
    public NamedHandler(String name) {
        super(KscService.getLooper());
        this.name = name;
    }
    
    @Override
    public final void dispatchMessage(Message msg) {
        // 3: monitored as a custom handler
        int id = KscService.startMNRMoniter(3, this, null, msg);
        try{
            super.dispatchMessage(msg);
        } catch(Throwable t) {
            Logger.error("KscService", "Exception in handler:" + name, t);
        } finally {
            // The finally block stops the watchdog even when the message throws, so no false
            // timeout is logged.
            KscService.stopMNRMoniter(id);
        }
    }

}
