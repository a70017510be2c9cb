/*
 * Static pass-throughs to android.util.Log. Several names share one level: d and debug both log at
 * debug, and e, error and logException all log at error. Nothing is filtered or buffered on the
 * way.
 */
package cn.sybedor.android.logging;

import android.util.Log;

/**
 * The cloud client's logger: static calls over android.util.Log, under the names its callers use.
 */
public final class Logger {

    private Logger() {
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable t) {
        Log.d(tag, msg, t);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * With no message given, the throwable's toString becomes the message, or the text "null" when
     * the throwable is null.
     */
    public static void error(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t), t);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void logException(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t), t);
    }

    /**
     * The stack trace is turned into a string and logged as the message at warn level.
     * Log.getStackTraceString gives an empty string when the chain holds an UnknownHostException.
     */
    public static void printStack(String tag, Throwable t) {
        Log.w(tag, Log.getStackTraceString(t));
    }
}
