/*
 * A plain holder with no logic of its own. It keeps the FlipGalleryAdapter it belongs to and
 * leaves every view and preview field for other code to set.
 */
package cn.sybedor.android.gallery;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the views of one folder cell and the path and sha1 of the folder's first preview.
 */
class FolderItemHolder {

    final FlipGalleryAdapter owner;

    TextView nameView;

    TextView countView;

    ImageView thumbnailView;

    String previewKey;

    String previewValue;

    FolderItemHolder(FlipGalleryAdapter owner) {
        this.owner = owner;
    }
}
