/*
 * Holds the bitmap a FileIconTask load produced and puts it on an image view; a null bitmap marks
 * the load empty and loadInto reports false.
 */
package cn.sybedor.android.filebrowser;

import android.graphics.Bitmap;
import android.widget.ImageView;

/** A picture's or video's thumbnail from the media store. */
class ImageIconTask extends FileIconTask {
    private Bitmap bitmap;

    @Override
    public void setResult(Object result) {
        // Any result that is not a Bitmap throws ClassCastException here.
        bitmap = (Bitmap) result;
    }

    /** Loaded, but there is nothing to show. */
    @Override
    public boolean isResultEmpty() {
        return bitmap == null;
    }

    @Override
    public boolean loadInto(ImageView imageView) {
        if (bitmap == null) {
            return false;
        }
        imageView.setImageBitmap(bitmap);
        return true;
    }
}
