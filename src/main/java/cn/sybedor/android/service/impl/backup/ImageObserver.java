/*
 * Forwards any change under the external image URI as message 1000 to the media watcher's handler
 * thread, where the query runs.
 */
package cn.sybedor.android.service.impl.backup;

import android.database.ContentObserver;

class ImageObserver extends ContentObserver {

    final MediaWatcher watcher;
    
    public ImageObserver(MediaWatcher watcher) {
        super(null);
        this.watcher = watcher;
    }

    @Override
    public void onChange(boolean selfChange) {
        watcher.handler.sendEmptyMessage(1000);
    }

}
