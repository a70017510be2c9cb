/*
 * Receives the full path of a file or directory that changed in a watched tree.
 */
package cn.sybedor.android.service.impl.backup;

public interface FileEventListener {
    
    public void onFileEvent(String filepath);
}
