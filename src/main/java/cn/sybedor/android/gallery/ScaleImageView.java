/*
 * An ImageView in matrix mode that fits a bitmap to the screen and lets it be zoomed and panned.
 * The drawn matrix is baseMatrix followed by suppMatrix. Zooming and panning only change
 * suppMatrix, and getScale reads its x scale. setBitmap recycles the previous bitmaps, records the
 * new size, computes the fit ratio, centers the image and zooms to that ratio. Zoom is clamped
 * between minScale and maxScale, and fixTranslation centers any axis smaller than the view or
 * closes gaps at its edges before every draw. Animated zooms and flings are posted to handler.
 */
package cn.sybedor.android.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ImageView;

public class ScaleImageView extends ImageView {
    /**
     * No method here changes it, so unless a subclass sets it, it stays identity and the drawn
     * transform is suppMatrix alone.
     */
    protected Matrix baseMatrix = new Matrix();
    /**
     * Accumulates all zooms and pans through postScale and postTranslate.
     */
    protected Matrix suppMatrix = new Matrix();
    /**
     * One reused buffer: every getImageViewMatrix call overwrites and returns this same object.
     */
    private final Matrix drawMatrix = new Matrix();
    private final float[] matrixValues = new float[9];
    protected Bitmap bitmap = null;

    int unusedX = -1;
    int unusedY = -1;

    /**
     * Lower zoom limit. It is only set as a side effect of getMatrixValue, so it is 0 until the
     * scale is first read.
     */
    float minScale;
    float maxScale = 4.0F;
    public Handler handler = new ScaleImageHandler(this);
    float flingStartX = 0.0F;

    /**
     * Filled from the default display in the first two constructors; the three-argument
     * constructor leaves them 0.
     */
    public int screenWidth;
    public int screenHeight;

    private int imageHeight;
    private int imageWidth;
    /**
     * Scale that fits the whole image on the screen, set by computeScaleRate.
     */
    private float scaleRate;

    public ScaleImageView(Context context) {
        super(context);

        // The context must be an Activity, or this cast throws.
        Activity activity = (Activity) context;
        this.screenWidth = activity.getWindowManager()
                .getDefaultDisplay().getWidth();
        this.screenHeight = activity.getWindowManager()
                .getDefaultDisplay().getHeight();
        this.imageHeight = 0;
        this.imageWidth = 0;
        initScaleType();
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Activity activity = (Activity) context;
        this.screenWidth = activity.getWindowManager()
                .getDefaultDisplay().getWidth();
        this.screenHeight = activity.getWindowManager()
                .getDefaultDisplay().getHeight();
        this.imageHeight = 0;
        this.imageWidth = 0;
        initScaleType();
    }

    /**
     * Takes the image size up front and skips reading the display, so the context need not be an
     * Activity.
     */
    public ScaleImageView(Context context, AttributeSet attrs,
            int width, int height) {
        super(context, attrs);

        this.imageHeight = height;
        this.imageWidth = width;
        initScaleType();
    }

    /**
     * Fits by the tighter axis. For example, a 1080x1920 screen and a 2160x1440 image give
     * min(0.5, 1.33) = 0.5.
     */
    private void computeScaleRate() {
        this.scaleRate = Math.min((float) this.screenWidth / this.imageWidth,
                (float) this.screenHeight / this.imageHeight);
    }

    private void initScaleType() {
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    /**
     * Index 0 is the x scale, which equals the zoom only while the matrix has no rotation or skew.
     */
    protected float getMatrixScale(Matrix matrix) {
        return getMatrixValue(matrix, 0);
    }

    // also refreshes the minimum scale at which the whole image fits the screen
    protected float getMatrixValue(Matrix matrix, int index) {
        matrix.getValues(this.matrixValues);

        // Compares height-to-width ratios. A 1000x3000 image (ratio 3) on a 1080x1920 screen
        // (ratio 1.78) is the taller one, so minScale = 1920 / 1.01 / 3000 ≈ 0.634, which is about
        // 1% smaller than a full fit.
        if ((this.imageHeight + 0.0F) / this.imageWidth > (this.screenHeight + 0.0F) / this.screenWidth) {
            this.minScale = (this.screenHeight / 1.01F / this.imageHeight);
        } else {
            this.minScale = (this.screenWidth / 1.01F / this.imageWidth);
        }

        return this.matrixValues[index];
    }

    /**
     * Adds half of the leftover space on each axis. For example, a 540-pixel-wide scaled image on
     * a 1080 screen moves right by 270. An axis larger than the screen gets 0, and the offset is
     * added to any existing translation, not set.
     */
    public void centerImage() {
        float dw = this.imageWidth * getScale();
        float dh = this.imageHeight * getScale();

        float fixW = this.screenWidth - dw;
        float fixH = this.screenHeight - dh;

        float tranX = fixW > 0.0F ? fixW / 2.0F : 0.0F;
        float tranY = fixH > 0.0F ? fixH / 2.0F : 0.0F;

        translate(tranX, tranY);
        setImageMatrix(getImageViewMatrix());
    }

    protected void zoomToCenter(float scale) {
        // Zooms about the view's own center, not the screen's.
        zoomAt(scale, getWidth() / 2.0F, getHeight() / 2.0F);
    }

    public void translate(float translateX, float translateY) {
        this.suppMatrix.postTranslate(translateX, translateY);
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * For example, a current scale of 0.5 and a target of 1.0 give fixScale 2, applied around the
     * focus point. fixTranslation then removes any gaps the zoom opened at the edges.
     */
    protected void zoomAt(float endScale, float focusX, float focusY) {
        if (endScale > this.maxScale)
            endScale = this.maxScale;
        else if (endScale < this.minScale) {
            endScale = this.minScale;
        }
        float fixScale = endScale / getScale();
        this.suppMatrix.postScale(fixScale, fixScale, focusX, focusY);
        setImageMatrix(getImageViewMatrix());

        fixTranslation(true, true);
    }

    protected void animateZoom(float endScale, float focusX, float focusY,
            float duration) {
        // Change in scale per unit of duration. For example, going from 1.0 to 2.0 over 200 gives
        // 0.005, passed to ScaleAnimator with the start time and start scale.
        float perScale = (endScale - getScale()) / duration;
        float perStartScale = getScale();
        long startTime = System.currentTimeMillis();

        this.handler.post(new ScaleAnimator(this, duration, startTime,
                perStartScale, perScale, focusX, focusY));
    }

    /**
     * Measures the image with the bitmap field if set, otherwise with the drawable's intrinsic
     * size; with neither, nothing moves.
     */
    protected void fixTranslation(boolean fixWidth, boolean fixHeight) {
        if (this.bitmap == null) {
            Drawable drawable = getDrawable();
            if (drawable != null) {
                Matrix imageMatrix = getImageViewMatrix();
                RectF rectF = new RectF(0.0F, 0.0F, drawable
                        .getIntrinsicWidth(), drawable
                        .getIntrinsicHeight());

                imageMatrix.mapRect(rectF);

                float dh = rectF.height();
                float dw = rectF.width();
                float deltaY = 0.0F;

                if (fixHeight) {
                    int i = getHeight();
                    // Smaller than the view: center it. For example, a view height of 1000, dh 600
                    // and top 100 give deltaY 100, leaving the top at 200. Larger than the view:
                    // close a gap at the top first, else at the bottom.
                    if (dh < i)
                        deltaY = (i - dh) / 2.0F - rectF.top;
                    else if (rectF.top > 0.0F)
                        deltaY = -rectF.top;
                    else if (rectF.bottom < i) {
                        deltaY = getHeight() - rectF.bottom;
                    }
                }

                float deltaX = 0.0F;
                if (fixWidth) {
                    int i = getWidth();
                    // Same rule on the horizontal axis, using the left and right edges.
                    if (dw < i)
                        deltaX = (i - dw) / 2.0F - rectF.left;
                    else if (rectF.left > 0.0F)
                        deltaX = -rectF.left;
                    else if (rectF.right < i) {
                        deltaX = i - rectF.right;
                    }
                }
                translate(deltaX, deltaY);
                setImageMatrix(getImageViewMatrix());
            }
        } else {
            Matrix imageMatrix = getImageViewMatrix();
            RectF rectF = new RectF(0.0F, 0.0F, this.bitmap.getWidth(),
                    this.bitmap.getHeight());

            imageMatrix.mapRect(rectF);

            float dh = rectF.height();
            float dw = rectF.width();
            float deltaY = 0.0F;

            if (fixHeight) {
                int i = getHeight();
                if (dh < i)
                    deltaY = (i - dh) / 2.0F - rectF.top;
                else if (rectF.top > 0.0F)
                    deltaY = -rectF.top;
                else if (rectF.bottom < i) {
                    deltaY = getHeight() - rectF.bottom;
                }
            }

            float deltaX = 0.0F;
            if (fixWidth) {
                int i = getWidth();
                if (dw < i)
                    deltaX = (i - dw) / 2.0F - rectF.left;
                else if (rectF.left > 0.0F)
                    deltaX = -rectF.left;
                else if (rectF.right < i) {
                    deltaX = i - rectF.right;
                }
            }
            translate(deltaX, deltaY);
            setImageMatrix(getImageViewMatrix());
        }
    }

    protected void fling(float velocityX, float velocityY) {
        // Resets the fling's starting x before a new ScrollAnimator begins, which receives the
        // vertical velocity and the x-to-y velocity ratio.
        this.flingStartX = 0.0F;

        long startTime = System.currentTimeMillis();
        this.handler.post(new ScrollAnimator(this, velocityY, startTime,
                velocityX / velocityY));
    }

    public int getImageHeight() {
        return this.imageHeight;
    }

    protected Matrix getImageViewMatrix() {
        // Base first, then user changes, so suppMatrix operations apply on top of the base fit.
        this.drawMatrix.set(this.baseMatrix);
        this.drawMatrix.postConcat(this.suppMatrix);
        return this.drawMatrix;
    }

    public int getImageWidth() {
        return this.imageWidth;
    }

    protected float getScale() {
        // Reads suppMatrix only, so the base matrix's scale is not included.
        return getMatrixScale(this.suppMatrix);
    }

    public float getScaleRate() {
        return this.scaleRate;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // When the scaled image is wider than the screen, only the vertical axis is corrected,
            // leaving the horizontal offset untouched.
            if (this.imageWidth * getScale() > this.screenWidth)
                fixTranslation(false, true);
            else {
                fixTranslation(true, true);
            }
            super.onDraw(canvas);
        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnValue = false;

        // Key code 4 is KEYCODE_BACK. Tracking the first press lets onKeyUp check isTracking.
        if ((keyCode == 4) && (event.getRepeatCount() == 0)) {
            event.startTracking();
            returnValue = true;
        } else {
            returnValue = super.onKeyDown(keyCode, event);
        }

        return returnValue;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean returnValue = false;

        // Back, while zoomed above 1, resets the zoom to 1 about the view center and consumes the
        // key; otherwise default handling applies.
        if ((keyCode == 4) && (event.isTracking()) && (!event.isCanceled())
                && (getScale() > 1.0F)) {
            zoomToCenter(1.0F);
            returnValue = true;
        } else {
            returnValue = super.onKeyUp(keyCode, event);
        }

        return returnValue;
    }

    public void setBitmap(Bitmap newBitmap) {
        // A null bitmap is ignored and the current image stays.
        if (newBitmap == null)
            return;
        initScaleType();
        Drawable oldDrawable = getDrawable();

        // The new bitmap is set before the old ones are recycled, so the view never holds a
        // recycled bitmap.
        super.setImageBitmap(newBitmap);

        if ((oldDrawable != null)
                && ((oldDrawable instanceof BitmapDrawable))) {
            ((BitmapDrawable) oldDrawable).getBitmap().recycle();
        }
        if (this.bitmap != null)
            try {
                this.bitmap.recycle();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        this.bitmap = newBitmap;

        // The size must be recorded before computeScaleRate and centerImage, which both read it.
        this.imageHeight = this.bitmap.getHeight();
        this.imageWidth = this.bitmap.getWidth();

        computeScaleRate();
        centerImage();

        // Zooms to the fit ratio about the screen center; zoomAt clamps it to the
        // minScale..maxScale range and then fixes the edges.
        zoomAt(this.scaleRate, this.screenWidth / 2.0F, this.screenHeight / 2.0F);
    }

    /**
     * Only changes the size used by the scale and centering math; the bitmap is untouched.
     */
    public void setImageHeight(int height) {
        this.imageHeight = height;
    }

    public void setImageWidth(int width) {
        this.imageWidth = width;
    }
}
