/*
 * Watches a directory tree with one DirFileObserver per accepted directory, started depth-first
 * from the root. Deletes, moves and finished writes go to the callback. A newly created directory
 * is first watched along with its subtree, then reported. stop ends every observer.
 */
package cn.sybedor.android.service.impl.backup;

import android.os.FileObserver;

import java.io.File;
import java.io.FileFilter;
import java.util.Stack;

public class DirectoryWatcher {

    private String path;
    private Stack watchers;
    private FileEventListener callback;
    private FileFilter filter;
    
    public DirectoryWatcher(String path, FileEventListener callback) {
        super();
        this.path = path;
        this.callback = callback;
        watchers = new Stack();
    }

    /**
     * Matching is on the exact event value, so apart from the directory-create case, an event
     * carrying extra flag bits matches no case and is dropped.
     */
    final void onWatchEvent(int event, String filepath) {
        switch (event) {
        case FileObserver.DELETE:
        case FileObserver.DELETE_SELF:
        case FileObserver.MOVE_SELF:
        case FileObserver.CLOSE_WRITE:
        case FileObserver.MOVED_FROM:
        case FileObserver.MOVED_TO:
            if (callback != null)
                callback.onFileEvent(filepath);
            break;
        case 1073742080: // CREATE on a directory (CREATE | IN_ISDIR)
            watchDir(filepath);
            if (callback != null)
                callback.onFileEvent(filepath);
            break;
        }
    }
    
    /**
     * Plain files return at once, so only directories get observers, and only directories are
     * checked against the filter.
     */
    private void watchDir(String filepath) {
        File file = new File(filepath);
        if (!file.isDirectory())
            return;
        if (filter != null && !filter.accept(file))
            return;
        DirFileObserver watcher = new DirFileObserver(this, filepath);
        watchers.push(watcher);
        watcher.startWatching();

        File[] children = file.listFiles();
        if (children != null) {
            for (File f : children)
                watchDir(f.getPath());
        }
    }
    
    /**
     * Calling start twice without stop watches each directory twice, so each event is reported
     * twice.
     */
    public void start() {
        watchDir(path);
    }
    
    public void setFilter(FileFilter filter) {
        this.filter = filter;
    }
    
    public void stop() {
        while (watchers.size() > 0) {
            DirFileObserver observer = (DirFileObserver)watchers.pop();
            observer.stopWatching();
        }
    }
}
