/*
 * Watches one directory and hands each event to its DirectoryWatcher, with the child name joined
 * to the directory path. Events without a name, which FileObserver sends for the directory itself,
 * are dropped.
 */
package cn.sybedor.android.service.impl.backup;

import android.os.FileObserver;
import android.text.TextUtils;

import java.io.File;

class DirFileObserver extends FileObserver {
    
    final DirectoryWatcher owner;
    private String path;

    public DirFileObserver(DirectoryWatcher owner, String filepath) {
        // event mask: write, move, create and delete events, with the directory flag
        super(filepath, 1073744840);
        this.owner = owner;
        path = filepath;
    }

    @Override
    public void onEvent(int event, String subfile) {
        if (!TextUtils.isEmpty(subfile)) {
            owner.onWatchEvent(event, new File(path, subfile).getPath());
        }
    }

}
