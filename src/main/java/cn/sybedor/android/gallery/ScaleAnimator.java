/*
 * Frame runnable for a linear zoom on ScaleImageView. Each run sets the scale to startScale plus
 * scalePerMs times the elapsed time around a fixed pivot, and reposts itself on the view's handler
 * until durationMs has passed.
 */
package cn.sybedor.android.gallery;

class ScaleAnimator implements Runnable {

    final ScaleImageView view;

    final float durationMs;

    final long startMillis;

    final float startScale;

    final float scalePerMs;

    final float pivotX;

    final float pivotY;

    ScaleAnimator(ScaleImageView view, float durationMs, long startMillis, float startScale, float scalePerMs, float x,
            float y) {
        this.view = view;
        this.durationMs = durationMs;
        this.startMillis = startMillis;
        this.startScale = startScale;
        this.scalePerMs = scalePerMs;
        pivotX = x;
        pivotY = y;
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        // Capping at durationMs makes the last frame land exactly on the target; for example,
        // start 1 at 0.005 per ms over 200 ms ends at 2.
        float elapsedMs = Math.min(durationMs, now - startMillis);
        float newScale = startScale + scalePerMs * elapsedMs;
        view.zoomAt(newScale, pivotX, pivotY);
        if (elapsedMs < durationMs) {
            view.handler.post(this);
        }
    }
}
