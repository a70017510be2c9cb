/*
 * A Gallery that gives every touch to a double-tap detector before its normal handling, and keeps
 * its last size in galleryWidth and galleryHeight. Its own fling is replaced by one-step paging.
 * Flings at an end of the list post messages to FlipGalleryHandler instead of moving.
 */
package cn.sybedor.android.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * The viewer's pager: one picture at a time, flung to the next; pinch and double tap zoom the
 * picture shown. A fling past the first or last picture says so.
 */
public class FlipGallery extends Gallery {
    ScaleImageView currentImageView;
    int galleryWidth;
    int galleryHeight;
    private final GestureDetector gestureDetector;
    private final FlipGalleryHandler handler = new FlipGalleryHandler(this);

    public FlipGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(new FlipGalleryTouchListener(this));
        gestureDetector = new GestureDetector(context, new FlipGalleryDoubleTapListener(this));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        galleryWidth = w;
        galleryHeight = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event, but its return value is ignored, so the Gallery's own
        // scrolling still runs.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        int count = getCount();
        int position = getSelectedItemPosition();
        // The order of checks matters. A single picture posts 3 whatever the direction. A
        // rightward fling (positive velocity) on the first picture posts 1, and a leftward one on
        // the last posts 2.
        if (count == 1) {
            handler.sendEmptyMessage(3);
        } else if (velocityX > 0 && position == 0) {
            handler.sendEmptyMessage(1);
        } else if (velocityX < 0 && position == count - 1) {
            handler.sendEmptyMessage(2);
        } else if (count > 1) {
            // A negative velocity is a leftward fling and moves to the next picture; for example,
            // position 2 of 5 flung left selects 3. With an empty list no page changes. Returning
            // true stops the Gallery's own fling from also scrolling.
            setSelection(velocityX < 0 ? position + 1 : position - 1);
        }
        return true;
    }
}
