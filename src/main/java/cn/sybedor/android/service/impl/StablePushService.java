/*
 * Every SubService callback here is empty, so receiving events or actions changes nothing, and
 * needKeepService returns 0.
 */
package cn.sybedor.android.service.impl;

import android.content.Intent;

import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.SubService;

/**
 * The "stable_push" entry of KscService's map. Push is built once, as "file_push"
 * (KscPushService); the second copy (StablePushHandler, PushWorker, StopPushTask) is left out of
 * the build (see README), and MidConfig doesn't load this name, so this sub-service does nothing.
 */
public class StablePushService implements SubService {

    public StablePushService(KscService service) {
    }

    /**
     * Declares a dependency on the account sub-service, although no code here calls it.
     */
    public static String[] getDepends() {
        return new String[] { "account" };
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onReceiveEvent(SubService from, Intent intent) {
    }

    @Override
    public void onEventSent(Intent intent) {
    }

    @Override
    public void onReceiveAction(Intent intent) {
    }

    @Override
    public long needKeepService() {
        return 0;
    }
}
