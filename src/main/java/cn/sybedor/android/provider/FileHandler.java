/*
 * Runs on the looper it is given. Message code 1 calls the provider's stateIdle(true), and every
 * other code goes to the default Handler handling.
 */
package cn.sybedor.android.provider;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class FileHandler extends Handler {
    
    final FileProvider provider;
    FileHandler(FileProvider provider, Looper looper) {
        super(looper);
        this.provider = provider;
    }
    
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        
        // provider went idle
        case 1:
            provider.stateIdle(true);
            break;
        
        default:
            super.handleMessage(msg);
            break;
        }
    }
}
