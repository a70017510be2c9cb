/*
 * Wraps ThumbStore.initIndex as a Runnable so the index build can be posted to the store's
 * handler.
 */
package cn.sybedor.android.service.impl;

class InitRunnable implements Runnable {
    final ThumbStore thumbStore;

    InitRunnable(ThumbStore thumbStore) {
        this.thumbStore = thumbStore;
    }

    @Override
    public void run() {
        thumbStore.initIndex();
    }
}
