/*
 * Public way to read the context stored by AppContextHolder.init; null until init has run.
 */
package cn.sybedor.android.utils;

import android.content.Context;

public final class ContextUtils {

    private ContextUtils() {
    }

    /**
     * The application context given to AppContextHolder.init, or null before that.
     */
    public static Context getContext() {
        return AppContextHolder.get();
    }
}
