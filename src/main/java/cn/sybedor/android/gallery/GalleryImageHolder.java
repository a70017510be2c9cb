/*
 * Holder that ties a GalleryAdapter item's progress bar and ScaleImageView to the path and sha1 it
 * shows.
 */
package cn.sybedor.android.gallery;

import android.widget.ProgressBar;

class GalleryImageHolder{
    
    final GalleryAdapter owner;
    
    ProgressBar progressBar;
    
    ScaleImageView imageView;

    String path;
    
    String sha1;
    
    GalleryImageHolder(GalleryAdapter owner){
        this.owner = owner;
    }


}
