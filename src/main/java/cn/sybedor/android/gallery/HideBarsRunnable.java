/*
 * Hides the image viewer's bottom bar and then its top bar each time it runs, on the activity
 * given at construction.
 */
package cn.sybedor.android.gallery;

/** Hides the viewer's bars. */
class HideBarsRunnable implements Runnable {
    final ImageViewActivity activity;

    HideBarsRunnable(ImageViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.hideBottomBar();
        activity.hideTopBar();
    }
}
