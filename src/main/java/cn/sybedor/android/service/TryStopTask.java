/*
 * Runnable posted to the event thread that asks its KscService whether it may stop.
 */
package cn.sybedor.android.service;

class TryStopTask implements Runnable {
    final KscService service;
    
    TryStopTask(KscService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.doTryStop();
    }
    
}
