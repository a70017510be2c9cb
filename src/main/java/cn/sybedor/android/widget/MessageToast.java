/*
 * Holds a string resource and a duration and shows them as a platform Toast. The work is posted to
 * the main thread, so callers on any thread can use it.
 */
package cn.sybedor.android.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A short message shown as a toast; show() may be called from any thread.
 */
public class MessageToast {

    private final Context mContext;
    private final int mTextId;
    private int mDuration = 2000;

    public MessageToast(Context context, int textId) {
        // Prefers the application context and falls back to the given one when there is none.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mTextId = textId;
    }

    /**
     * How long to show, in milliseconds: up to 2000 gives a short toast, more a long one.
     */
    public MessageToast setDuration(int millis) {
        mDuration = millis;
        return this;
    }

    public void show() {
        // A new Handler on the main looper is made on each call, because a Toast must be made on a
        // thread with a looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only two lengths exist: 2000 or less gives LENGTH_SHORT, and 2001 or more gives
                // LENGTH_LONG; the exact millisecond value is otherwise unused.
                Toast.makeText(mContext, mTextId,
                        mDuration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }
}
