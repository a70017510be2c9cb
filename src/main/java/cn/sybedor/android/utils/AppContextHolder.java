/*
 * init stores one context for the process, and ContextUtils.getContext reads it back.
 */
package cn.sybedor.android.utils;

import android.content.Context;

/**
 * Holds the application context for code that has none at hand (see ContextUtils).
 */
public final class AppContextHolder {

    private static volatile Context sContext;

    private AppContextHolder() {
    }

    public static void init(Context context) {
        // Prefers the application context, so a passed Activity isn't held for the life of the
        // process.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    static Context get() {
        return sContext;
    }
}
