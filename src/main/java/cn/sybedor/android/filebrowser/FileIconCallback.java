/*
 * Given the image view concerned; the implementer decides what clearing means for it.
 */
package cn.sybedor.android.filebrowser;

import android.widget.ImageView;

/** Told when a pending view got its cached icon. */
public interface FileIconCallback {
    void clearIcon(ImageView imageView);
}
