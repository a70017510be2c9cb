/*
 * Forwards the token-check broadcast as a CHECK_TOKEN event from the owning KscAccountService
 * through its mService, but only when the IKscService.PACKAGE extra names this app's own package.
 */
package cn.sybedor.android.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Receives the token-check alarm of this package and hands it to KscAccountService as its
 * CHECK_TOKEN event.
 */
class AccountReceiver extends BroadcastReceiver {
	final KscAccountService service;

	AccountReceiver(KscAccountService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra gives null, which never equals the package name, so broadcasts without
		// it are ignored.
		if (TextUtils.equals(intent.getStringExtra("IKscService.PACKAGE"),
				context.getPackageName())) {
			service.mService.sendEvent(service, new Intent("IAccountService.CHECK_TOKEN"));
		}
	}
}
