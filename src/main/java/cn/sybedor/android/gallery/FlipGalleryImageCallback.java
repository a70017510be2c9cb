/*
 * Receives the thumbnail loads started by FlipGalleryAdapter.bindItemView and refreshes each row
 * that shows the finished preview. It walks the adapter's items list, matches the loaded key
 * against each holder's previewValue, and sets either the cached drawable or the default image.
 */
package cn.sybedor.android.gallery;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.sybedor.android.utils.ImageLoadCallback;
import cn.sybedor.android.utils.ImageLoader;
import cn.norvavio.livespace.R;

class FlipGalleryImageCallback implements ImageLoadCallback {

    final FlipGalleryAdapter adapter;
    
    FlipGalleryImageCallback(FlipGalleryAdapter adapter){
        this.adapter = adapter;
    }
    
    @Override
    public void onImageLoaded(String key, String path, boolean needScale) {
        // A load reported with needScale false changes no row.
        if (needScale) {
            int size = adapter.items.size();
            for (int i = 0; i < size; i++) {
                FolderItemHolder holder = (FolderItemHolder) adapter.items.get(i);
                // Every holder whose preview has the loaded sha1 is updated, so several rows can
                // change at once.
                if (TextUtils.equals(holder.previewValue, key)) {
                    ImageLoader loader = adapter.getImageLoader();
                    Drawable image = null;
                    if (loader != null) {
                        // Reads the cache only, at the same 240x240 size.
                        image = loader.getDrawable(holder.previewValue, 240, 240, ImageView.ScaleType.FIT_CENTER);
                    }
                    // A cache miss falls back to the default image instead of keeping the row's
                    // old picture.
                    if (image == null)
                        holder.thumbnailView.setImageResource(R.drawable.gallery_default_image);
                    else
                        holder.thumbnailView.setImageDrawable(image);
                }
            }
        }
    }
}
