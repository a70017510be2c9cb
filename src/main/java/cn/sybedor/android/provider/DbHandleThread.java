/*
 * Supplies one shared background HandlerThread, creating a new instance and starting it whenever
 * none exists or the previous one has stopped running.
 */
package cn.sybedor.android.provider;

import android.os.HandlerThread;

public class DbHandleThread extends HandlerThread {

    private static DbHandleThread sInstance;
    private DbHandleThread() {
        super("KssFile DB Handle Thread", 1);
    }
    
    static DbHandleThread getInstance() {
        if (sInstance == null || !sInstance.isAlive()) {
            sInstance = new DbHandleThread();
        }
        
        if (!sInstance.isAlive()) {
            sInstance.start();
        }
        return sInstance;
    }
}
