/*
 * Toggles zoom on the selected item's ScaleImageView when the user double-taps. It stores the view
 * in gallery.currentImageView and then animates over 200 ms around the gallery's centre, either
 * down to the view's scale rate or back to scale 1.
 */
package cn.sybedor.android.gallery;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

import cn.norvavio.livespace.R;

class FlipGalleryDoubleTapListener extends GestureDetector.SimpleOnGestureListener{

    final FlipGallery gallery;
    
    FlipGalleryDoubleTapListener(FlipGallery gallery){
        this.gallery = gallery;
    }
    
    @Override
    public boolean onDoubleTap(MotionEvent event) {
        ViewGroup adapterView = (ViewGroup) gallery.getSelectedView();
        if (adapterView == null) {
            return false;
        }
        gallery.currentImageView = (ScaleImageView) adapterView.findViewById(R.id.adapter_slidegallery_scaleimageview);

        Drawable drawable = gallery.currentImageView.getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            // Above the scale rate it zooms back to that rate; at or below it, it goes to 1. A
            // drawable that is not a bitmap is left alone, but the tap still counts as handled.
            if (gallery.currentImageView.getScale() > gallery.currentImageView.getScaleRate()) {
                gallery.currentImageView.animateZoom(gallery.currentImageView.getScaleRate(), gallery.galleryWidth / 2, gallery.galleryHeight / 2,200);
            } else {
                gallery.currentImageView.animateZoom(1f, gallery.galleryWidth / 2, gallery.galleryHeight / 2,200);
            }
        }
        return true;
    }
}
