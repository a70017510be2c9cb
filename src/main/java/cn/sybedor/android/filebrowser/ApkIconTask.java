/*
 * Keeps the drawable that a FileIconTask load produced and puts it on an image view; a null result
 * counts as empty and leaves the view untouched.
 */
package cn.sybedor.android.filebrowser;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** An APK's icon, loaded from the package. */
class ApkIconTask extends FileIconTask {
    private Drawable icon;

    @Override
    public void setResult(Object result) {
        // A result that is not a Drawable throws ClassCastException here; null passes through.
        icon = (Drawable) result;
    }

    /** Loaded, but there is nothing to show. */
    @Override
    public boolean isResultEmpty() {
        return icon == null;
    }

    @Override
    public boolean loadInto(ImageView imageView) {
        if (icon == null) {
            return false;
        }
        imageView.setImageDrawable(icon);
        return true;
    }
}
