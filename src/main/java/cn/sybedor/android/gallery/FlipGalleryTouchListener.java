/*
 * Pinch-zoom listener for FlipGallery. On each event it finds the selected item's ScaleImageView
 * and records it as gallery.currentImageView. For bitmap drawables it scales the view by the ratio
 * of the current two-finger distance to the first distance seen in the gesture.
 */
package cn.sybedor.android.gallery;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.norvavio.livespace.R;

class FlipGalleryTouchListener implements View.OnTouchListener{

    final FlipGallery gallery;
    
    FlipGalleryTouchListener(FlipGallery gallery){
        this.gallery = gallery;
    }
    /**
     * Zero means no two-finger baseline yet; the first two-pointer move sets it.
     */
    float startDistance;
    float startScale;
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean ret = false;
        ViewGroup adapterView = (ViewGroup) gallery.getSelectedView();
        if (adapterView != null) {
            View subView = adapterView.findViewById(R.id.adapter_slidegallery_scaleimageview);
            if (subView instanceof ScaleImageView){
                gallery.currentImageView = (ScaleImageView) subView;
    
            Drawable drawable = gallery.currentImageView.getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Resetting on down makes each gesture start from the image's current scale.
                    startDistance = 0;
                    startScale = gallery.currentImageView.getScale();
                }
                // pinch zoom: scale relative to the first two-finger distance
                if (event.getAction() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 2) {
                    float dx = event.getX(0) - event.getX(1);
                    float dy = event.getY(0) - event.getY(1);
                    float distance = (float) Math.sqrt(dx * dx + dy * dy);
                    if (startDistance == 0) {
                        startDistance = distance;
                    } else {
                        // For example, fingers that start 100 px apart and are now 150 px apart,
                        // with startScale 2, give zoomAt(3, ...).
                        float scale = distance / startDistance;
                        // getX(1) + dx equals getX(0), so the pivot is the first pointer's
                        // position.
                        float x = event.getX(1) + dx;
                        float y = event.getY(1) + dy;
                        gallery.currentImageView.zoomAt(startScale * scale, x, y);
                    }
                }
            }
        } else {
            // When the selected item has no ScaleImageView, the baseline is still reset from the
            // image view recorded earlier.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startDistance = 0;
                startScale = gallery.currentImageView.getScale();
            }
        }
        }
        // Always false, so the touch is not consumed here and the view's own handling still runs.
        return ret;
    }
}
