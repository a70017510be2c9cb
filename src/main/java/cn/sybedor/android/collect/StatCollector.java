package cn.sybedor.android.collect;

import android.content.Context;

import cn.sybedor.android.logging.Logger;

/**
 * Stand-in for the usage statistics (an analytics service, not rebuilt here): the screens report
 * their events to it, and it only writes each one to the log.
 */
public class StatCollector {

    private static final String TAG = "StatCollector";

    public static void onEvent(Context context, String event) {
        Logger.info(TAG, event);
    }
}
