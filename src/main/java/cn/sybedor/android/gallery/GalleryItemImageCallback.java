/*
 * When the image loader finishes a key, walks every holder in the adapter's item list and sets a
 * newly fetched 240 by 240 fit-center drawable on each one whose sha1 equals that key. Every item
 * in the list must be an ImageItemHolder, or the cast throws.
 */
package cn.sybedor.android.gallery;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.sybedor.android.utils.ImageLoadCallback;
import cn.sybedor.android.utils.ImageLoader;

/**
 * Sets a loaded thumbnail on every image cell that shows that sha1.
 */
class GalleryItemImageCallback implements ImageLoadCallback {

    final GalleryItemAdapter adapter;

    GalleryItemImageCallback(GalleryItemAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onImageLoaded(String key, String path, boolean needScale) {
        ImageLoader loader = adapter.getImageLoader();
        int size = adapter.items.size();
        for (int i = 0; i < size; i++) {
            ImageItemHolder holder = (ImageItemHolder) adapter.items.get(i);
            // TextUtils.equals counts two nulls as equal, and a null loader leaves every cell
            // unchanged.
            if (TextUtils.equals(holder.sha1, key) && loader != null) {
                Drawable image = loader.getDrawable(key, 240, 240, ImageView.ScaleType.FIT_CENTER);
                if (image != null)
                    holder.thumbnailView.setImageDrawable(image);
            }
        }
    }
}
