/*
 * Runs a push connection for the current logged-in account on a PushThread, starting and stopping
 * it as account state, connectivity and the user's network preference change. onCreate loads the
 * stored push type and subscribes to account and connectivity events. onReceiveEvent routes those
 * events to onCurrentAccountChanged, onLogout or onNetChanged, each of which ends in startPush or
 * stopPush. mAccount, mUrl, mDeviceId, mApi and mPreferences are package-visible, and the thread
 * is given this service. A thread starts only when pushing is allowed on the current network and
 * an API client exists for an account whose authorisation has not expired.
 */
package cn.sybedor.android.service.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.sybedor.android.logging.Logger;
import cn.sybedor.android.sdk.api.ApiClient2;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.SubService;
import cn.sybedor.android.service.aidl.IPushService;
import cn.sybedor.android.utils.NetworkUtils;

public class KscPushService extends IPushService.Stub implements SubService {

    private static final String LOG_TAG = "PushService";
    private static final int MAX_VALID_DUR = 7 * 24 * 60 * 60 * 1000;
    public static final String ACCOUNT = "account";
    public static final String CURSOR = "cursor";
    public static final String CURSOR_TYPE = "cursor_type";
    public static final String IS_SELF = "is_self";
    public static final String IS_INIT = "is_init";
    public static final int FILE = 1;
    public static final int SHARE = 0;

    private static final String FILE_CURSOR = "file_cursor";
    private static final String SHARE_CURSOR = "share_cursor";
    private static final String SERV_INFO = "serv_info";

    public static final String PUSH_TYPE = "push_type";
    public static final int PUSH_TYPE_OFF = 0;
    public static final int PUSH_TYPE_WIFI = 1;
    public static final int PUSH_TYPE_ALL = 2;

    /**
     * Holds one of PUSH_TYPE_OFF, PUSH_TYPE_WIFI or PUSH_TYPE_ALL; onCreate reads it from
     * preferences, with ALL as the default.
     */
    private int mPushType;
    String mAccount;
    String mUrl;
    String mDeviceId;
    final KscService mService;
    SharedPreferences mPreferences;
    ApiClient2 mApi;

    private PushThread mPushThread;

    public KscPushService(KscService service) {
        mService = service;
        mPreferences = mService.getSharedPreferences(LOG_TAG, 0);
    }

    public static String[] getDepends() {
        return new String[] { "account" };
    }

    /**
     * An account that is not logged in, or whose authorisation expired, counts as no account. Only
     * a real change resets the device id and URL and restarts the thread, so repeated events for
     * the same account are ignored. With no account, startPush starts nothing because mApi becomes
     * null.
     */
    private void onCurrentAccountChanged() {
        KscAccountService aService = (KscAccountService) mService
                .getSubService("account");
        String account = aService.getCurrentAccount();
        if (!aService.isLogined(account) || aService.isAuthExpired(account)) {
            account = null;
        }

        if (!TextUtils.equals(mAccount, account)) {
            mAccount = account;
            mDeviceId = null;
            mUrl = null;
            try {
                stopPush();
                startPush();
            } catch (Exception e) {
                Logger.e(LOG_TAG, "onCurrentAccountChanged", e);
            }

        }
    }

    /**
     * Ignored unless the logged-out or deleted account is the one currently tracked.
     */
    private void onLogout(String account) {
        if (account == null || !account.equals(mAccount))
            return;

        stopPush();
        mAccount = null;
        mDeviceId = null;
        mUrl = null;
    }

    private void onNetChanged() {
        startPush();
    }

    /**
     * Stops the thread when push is off or the network is not allowed. Otherwise a new thread is
     * created only when none is running and an API client is available; a live, running thread is
     * left as it is.
     */
    private void startPush() {
        Context context = mService;

        if (!canStartPush(context)) {
            stopPush();
        } else {
            if (mPushThread == null || !mPushThread.isAlive()
                    || mPushThread.isStopped()) {
                if (!TextUtils.isEmpty(mAccount)) {
                    KscAccountService aservice = (KscAccountService) mService
                            .getSubService("account");
                    mApi = aservice.isAuthExpired(mAccount) ? null : aservice
                            .getApi(mAccount);

                } else {
                    mApi = null;
                }
                if (mApi != null) {
                    mPushThread = new PushThread(this);
                    mPushThread.start();
                }
            }
        }
    }

    /**
     * With PUSH_TYPE_WIFI the second argument is false and with PUSH_TYPE_ALL it is true, leaving
     * NetworkUtils to decide which connections qualify.
     */
    public synchronized boolean canStartPush(Context context) {
        return mPushType != PUSH_TYPE_OFF
                && NetworkUtils.isNetworkAllowed(context,
                        mPushType == PUSH_TYPE_ALL, true);
    }

    @Override
    public boolean isOnlyUseWifi() {
        // Reads the stored preference rather than mPushType: any stored value other than
        // PUSH_TYPE_ALL, including OFF, reads as Wi-Fi only.
        return mPreferences.getInt(PUSH_TYPE, PUSH_TYPE_ALL) != PUSH_TYPE_ALL;
    }

    @Override
    public long needKeepService() {
        // Returns -1 only while the thread is alive but already marked stopped; otherwise 0.
        if (mPushThread != null && mPushThread.isAlive()
                && mPushThread.isStopped()) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public void onCreate() {
        mAccount = null;
        mDeviceId = null;
        mUrl = null;
        mPushType = mPreferences.getInt(PUSH_TYPE, PUSH_TYPE_ALL);

        mService.registerEventListener("KscService.CONNECTIVITY_CHANGE", this);
        mService.registerEventListener("IAccountService.LOGINED", this);
        mService.registerEventListener("IAccountService.LOGOUT", this);
        mService.registerEventListener("IAccountService.EXPIRED", this);
        mService.registerEventListener("IAccountService.CURRENT_CHANGED",
                this);
        mService.registerEventListener("IAccountService.DELETE", this);
    }

    @Override
    public void onDestroy() {
        // Stops the thread only if it has not already been stopped, then drops the reference.
        if (mPushThread != null && !mPushThread.isStopped()) {
            mPushThread.stopThread();
            mPushThread = null;
        }
    }

    @Override
    public void onEventSent(Intent event) {
    }

    @Override
    public void onReceiveAction(Intent action) {
    }

    @Override
    public void onReceiveEvent(SubService host, Intent event) {
        String action = event.getAction();
        if (TextUtils.equals(action, "IAccountService.CURRENT_CHANGED")
                || TextUtils.equals(action, "IAccountService.LOGINED")
                || TextUtils.equals(action, "IAccountService.EXPIRED")) {
            onCurrentAccountChanged();
        } else if (TextUtils.equals(action, "IAccountService.LOGOUT")
                || TextUtils.equals(action, "IAccountService.DELETE")) {
            onLogout(event.getStringExtra("IKscService.ACCOUNT"));
        } else if (TextUtils.equals(action, "KscService.CONNECTIVITY_CHANGE")) {
            onNetChanged();
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void setOnlyUseWifi(boolean only) {
        // Chooses only between WIFI and ALL. commit writes synchronously before the new type takes
        // effect, and startPush then re-evaluates it, stopping the thread if the current network
        // no longer qualifies.
        int type = PUSH_TYPE_ALL;
        if (only) {
            type = PUSH_TYPE_WIFI;
        }
        mPreferences.edit().putInt(PUSH_TYPE, type).commit();
        mPushType = type;
        startPush();
    }

    public void stopPush() {
        if (mPushThread != null && mPushThread.isAlive()
                && !mPushThread.isStopped()) {
            mPushThread.stopThread();
            mPushThread = null;
        }
    }
}
