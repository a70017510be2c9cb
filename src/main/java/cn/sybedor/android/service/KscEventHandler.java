/*
 * Runs on the shared event thread and turns two message codes back into KscService calls. Code
 * 21001 carries an Intent in obj for dispatchAction. Code 21000 carries the sending SubService in
 * obj and the event Intent in the data bundle, for dispatchEvent. Any other code goes to Handler's
 * default handling.
 */
package cn.sybedor.android.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class KscEventHandler extends Handler {
    
    final KscService service;
    
    public KscEventHandler(KscService service) {
        // Binding to the static event looper makes every action and event run one at a time on
        // that single thread.
        super(KscService.getLooper());
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 21001: // receive action
                service.dispatchAction((Intent)msg.obj);
                return;
            case 21000: // send event
             {
                 SubService from = (SubService)msg.obj;
                 Bundle bundle = msg.getData();
                 // This key must match EXTRA_INTENT, which sendEvent uses to put the event into
                 // the bundle.
                 Intent intent = bundle.getParcelable("KscService.INTENT");
                 this.service.dispatchEvent(from, intent);
             }
             return;
        }
        super.handleMessage(msg);
    }
    
}
