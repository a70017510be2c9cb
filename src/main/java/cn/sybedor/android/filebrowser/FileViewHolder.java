/*
 * Stored as a row view's tag by ListFileAdapter so binding skips findViewById; the count, size and
 * time views may be null.
 */
package cn.sybedor.android.filebrowser;

import android.widget.ImageView;
import android.widget.TextView;

/** The views of one file row. */
public class FileViewHolder {
    public ImageView icon;
    public ImageView multiOperation;
    public ImageView checkBox;
    public TextView nameView;
    public TextView countView;
    public TextView sizeView;
    public TextView modifiedView;

    public FileViewHolder() {
    }
}
