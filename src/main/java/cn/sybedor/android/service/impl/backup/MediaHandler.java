/*
 * Runs on MediaWatcher's handler thread. For an image or audio change message, it asks MediaStore
 * for rows modified in the last few seconds and reports each row's file path to the listener group
 * as onFileChanged for the current account. Nothing happens while no account is set.
 */
package cn.sybedor.android.service.impl.backup;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class MediaHandler extends Handler {

    final MediaWatcher watcher;
    
    public MediaHandler(MediaWatcher watcher, Looper looper) {
        super(looper);
        this.watcher = watcher;
    }

    private List queryImages() {
        String sel = MediaStore.MediaColumns.DATE_MODIFIED + ">?";
        // DATE_MODIFIED is in seconds, so the millisecond clock is divided by 1000 before the
        // window is subtracted; at 100000 ms the argument is "95", matching rows changed after
        // second 95.
        String ca = String.valueOf(System.currentTimeMillis() / 1000 - 5);
        Cursor c = null;
        try {
            c = watcher.resolver.query(MediaWatcher.imageUri, null, sel, new String[] {ca}, null);
            List paths = new ArrayList();
            // isAfterLast is true for an empty cursor, so the loop adds nothing and an empty list
            // is returned.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // DATA holds the absolute file path of the row.
                String path = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
                paths.add(path);
                c.moveToNext();
            }
            Log.i(MediaWatcher.TAG, "MediaObserver find file changes:" + paths);
            return paths;
        } finally {
            // Closed in finally, so the cursor is released even when reading a row throws.
            if (c != null)
                c.close();
        }
    }

    private List queryAudio() {
        String sel = MediaStore.MediaColumns.DATE_MODIFIED + ">?";
        String ca = String.valueOf(System.currentTimeMillis() / 1000 - 5);
        Cursor c = null;
        try {
            c = watcher.resolver.query(MediaWatcher.audioUri, null, sel, new String[] {ca}, null);
            List paths = new ArrayList();
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String path = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
                paths.add(path);
                c.moveToNext();
            }
            return paths;
        } finally {
            if (c != null)
                c.close();
        }
    }
    
    @Override
    public void handleMessage(Message msg) {
        if (TextUtils.isEmpty(watcher.account))
            return;
        List file = null;
        switch (msg.what) {
        case 1000: // images changed
            file = queryImages();
            break;
        case 1001: // audio changed
            file = queryAudio();
            break;
        }
        // Unknown message codes leave file null, so nothing is reported.
        if (file != null) {
            Log.i(MediaWatcher.TAG, "MediaObserver find file changes:" + file);
            for (Object obj: file)
                watcher.listeners.onFileChanged(watcher.account, (String)obj);
        }
    }

    
}
