package cn.sybedor.android.utils;

/**
 * Wall-clock time in milliseconds, under the names its callers use.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static long currentTimeMillis() {
        return currentTime();
    }

    public static long getCurrentTime() {
        return currentTime();
    }

    public static long now() {
        return currentTime();
    }
}
