package cn.sybedor.android.gallery;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A gallery that flips one image per fling, pans a zoomed image instead of flipping, zooms by
 * pinch and double tap, and says so when a flip runs past either end.
 */
public class FlipGallery extends Gallery {

    ScaleImageView currentImageView;
    int galleryWidth;
    int galleryHeight;

    private final GestureDetector doubleTapDetector;
    private final Handler handler = new FlipGalleryHandler(this);

    public FlipGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(new FlipGalleryTouchListener(this));
        doubleTapDetector = new GestureDetector(context, new FlipGalleryDoubleTapListener(this));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        galleryWidth = w;
        galleryHeight = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        doubleTapDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /** The selected image is zoomed past the size that fits the screen. */
    private boolean isZoomed() {
        return currentImageView != null && currentImageView.getDrawable() != null
                && currentImageView.getScale() > currentImageView.getScaleRate() + 0.01f;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (isZoomed()) {
            currentImageView.translate(-distanceX, -distanceY);
            return true;
        }
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (isZoomed()) {
            return true;
        }
        boolean toPrevious = velocityX > 0;
        int position = getSelectedItemPosition();
        if (getCount() <= 1) {
            handler.sendEmptyMessage(3);
        } else if (toPrevious && position <= 0) {
            handler.sendEmptyMessage(1);
        } else if (!toPrevious && position >= getCount() - 1) {
            handler.sendEmptyMessage(2);
        } else {
            onKeyDown(toPrevious ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
        }
        return true;
    }
}
