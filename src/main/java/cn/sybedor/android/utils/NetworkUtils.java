package cn.sybedor.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Questions about the active network. "Permitted" means connected over Wi-Fi (or another
 * non-mobile link), or over mobile when mobile is allowed and, while roaming, roaming is allowed.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    private static NetworkInfo active(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info : null;
    }

    public static boolean isNetworkAvailable(Context context) {
        return active(context) != null;
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isNetworkPermitted(Context context, boolean allowMobile,
            boolean allowRoaming) {
        NetworkInfo info = active(context);
        if (info == null)
            return false;
        if (info.getType() != ConnectivityManager.TYPE_MOBILE)
            return true;
        return allowMobile && (allowRoaming || !info.isRoaming());
    }

    public static boolean isNetworkAvailable(Context context, boolean allowMobile,
            boolean allowRoaming) {
        return isNetworkPermitted(context, allowMobile, allowRoaming);
    }

    public static boolean isNetworkReady(Context context, boolean allowMobile,
            boolean allowRoaming) {
        return isNetworkPermitted(context, allowMobile, allowRoaming);
    }

    public static boolean isNetworkAllowed(Context context, boolean allowMobile,
            boolean allowRoaming) {
        return isNetworkPermitted(context, allowMobile, allowRoaming);
    }

    /**
     * With mobile not allowed, this is true only on Wi-Fi (or another non-mobile link).
     */
    public static boolean isWifi(Context context, boolean allowMobile, boolean allowRoaming) {
        return isNetworkPermitted(context, allowMobile, allowRoaming);
    }

    /**
     * -1 no network, 0 slow mobile (2G), 1 fast mobile (3G and later), 2 Wi-Fi or another
     * non-mobile link.
     */
    public static int getNetworkClass(Context context) {
        NetworkInfo info = active(context);
        if (info == null)
            return -1;
        if (info.getType() != ConnectivityManager.TYPE_MOBILE)
            return 2;
        switch (info.getSubtype()) {
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_IDEN:
            return 0;
        default:
            return 1;
        }
    }
}
