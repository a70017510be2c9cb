/*
 * Handles scan requests on FileScanner's thread. It walks a path recursively, compares each
 * existing file or directory with the stored diff record for the current account, and sends the
 * new or changed ones to the callback in the message. Only records are built here; committing them
 * is left to the callback.
 */
package cn.sybedor.android.service.impl.backup;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.sybedor.android.provider.FileDiff;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class ScanHandler extends Handler {

    final FileScanner scanner;
    
    public ScanHandler(FileScanner scanner, Looper looper) {
        super(looper);
        this.scanner = scanner;
    }

    /**
     * Looks up the stored record by account and path, and returns null when no row matches.
     */
    private FileDiff queryDiff(String account, String path) {
        Cursor c = null;
        try {
            c = scanner.resolver.query(FileDiff.getContentUri(), null, 
                    "account=? and path=?", new String [] {account, path}, null);
            if (!c.moveToFirst())
                return null;
            else
                return new FileDiff(c);
        } finally {
            if (c != null)
                c.close();
        }
    }
    
    /**
     * Returns an empty list when no account is set, the path is empty or the path no longer
     * exists, so a scan never reports deletions.
     */
    private List scanPath(String path) {
        List diffs = new ArrayList();
        if (TextUtils.isEmpty(scanner.account)
                || TextUtils.isEmpty(path))
            return diffs;
        
        File file = new File(path);
        if (!file.exists())
            return diffs;
        
        FileDiff diff = queryDiff(scanner.account, path);
        if (diff == null) {
            diff = new FileDiff(path);
            diff.setLong("modtime", file.lastModified());
            // New and changed paths both get state 2000, the current modification time and the
            // current account.
            diff.setInt("state", 2000);
            diff.setString("account", scanner.account);
            diffs.add(diff);
        } else if (diff.getModtime() != file.lastModified()){
            diff.setLong("modtime", file.lastModified());
            diff.setInt("state", 2000);
            diff.setString("account", scanner.account);
            diffs.add(diff);
        }
        
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child: files)
                    // temp and hidden entries are left out, as the watchers leave them out
                    if (scanner.configStore.getFileFilter().accept(child))
                        diffs.addAll(scanPath(child.getPath()));
            }
        }
        
        return diffs;
    }
    
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1000) {
            // obj is the callback FileScanner set when it sent the request; if it is null, the
            // result is computed and discarded.
            ScanCallback callback = (ScanCallback)msg.obj;
            Bundle b = msg.getData();
            String path = b.getString("extra_path");
            List diffs = scanPath(path);
            if (callback != null)
                callback.onScanResult(diffs);
        }
    }
    
    
}
