/*
 * Run at the front of the handler queue by cancelAll, it queues the stop message and then discards
 * pending sync, try-next, success and fail messages.
 */
package cn.sybedor.android.service.impl.fileinfo;

class StopSyncRunnable implements Runnable {
    final SyncTaskHandler handler;

    StopSyncRunnable(SyncTaskHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.sendEmptyMessage(0);
        handler.removeMessages(SyncTaskHandler.MSG_SYNC_TASK);
        handler.removeMessages(SyncTaskHandler.MSG_TRY_NEXT);
        handler.removeMessages(SyncTaskHandler.MSG_TASK_SUCCESS);
        handler.removeMessages(SyncTaskHandler.MSG_TASK_FAIL);
    }
}
