/*
 * Frame runnable for a fling on ScaleImageView that moves it at a constant velocity, given as
 * translate's second argument, until durationMs has elapsed, reposting itself on the view's
 * handler.
 */
package cn.sybedor.android.gallery;

class ScrollAnimator implements Runnable {

    final ScaleImageView view;

    final float durationMs;

    final long startMillis;

    final float velocity;

    ScrollAnimator(ScaleImageView view, float durationMs, long startMillis, float velocity) {
        this.view = view;
        this.durationMs = durationMs;
        this.startMillis = startMillis;
        this.velocity = velocity;
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        float elapsedMs = Math.min(durationMs, now - startMillis);
        // translate by the distance covered since the previous frame
        view.translate(0, velocity * elapsedMs - view.flingStartX);
        // flingStartX holds the total distance already applied; for example, velocity 2 at 10 ms
        // and then at 16 ms moves 20 and then 12.
        view.flingStartX = velocity * elapsedMs;
        if (elapsedMs < durationMs)
            view.handler.post(this);
    }
}
