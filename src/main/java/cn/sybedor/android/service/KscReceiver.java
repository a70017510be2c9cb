/*
 * Forwards every broadcast it receives to KscService without filtering it.
 */
package cn.sybedor.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the connectivity and media broadcasts to KscService as start actions, which it turns
 * into its CONNECTIVITY_CHANGE and MOUNT_STATE events.
 */
public class KscReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The copy keeps the broadcast's action and extras, while setClass makes it an explicit
        // intent aimed at the service.
        Intent action = new Intent(intent);
        action.setClass(context, KscService.class);
        context.startService(action);
    }
}
