/*
 * Holds one image cell's name, thumbnail and selection views, plus the path and the sha1 that
 * GalleryItemImageCallback compares with loaded keys.
 */
package cn.sybedor.android.gallery;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the views of one image cell and the path and sha1 it shows.
 */
class ImageItemHolder {

    final GalleryItemAdapter owner;

    TextView nameView;

    ImageView thumbnailView;

    View selectedMark;

    String path;

    String sha1;

    ImageItemHolder(GalleryItemAdapter owner) {
        this.owner = owner;
    }
}
