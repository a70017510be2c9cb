/*
 * Plain mutable holder keyed by path; nothing here checks that position or top are in range.
 */
package cn.sybedor.android.filebrowser;

/** Where a folder's list was scrolled to: the first visible row and its top offset. */
public class FolderPosition {
    public String path;
    public int position;
    public int top;

    public FolderPosition(String path, int position, int top) {
        this.path = path;
        this.position = position;
        this.top = top;
    }
}
