/*
 * Fixes the action id to ACTION_BIND_EMAIL; the args Bundle is passed through unchanged to
 * doApiAction.
 */
package cn.sybedor.android.service.impl;

import android.os.Bundle;

import cn.sybedor.android.service.aidl.ICallback;

/** KscAccountService's ACTION_BIND_EMAIL on the API thread. */
class BindEmailTask extends ApiActionTask {
	BindEmailTask(KscAccountService service, String account, Bundle args,
			ICallback callback) {
		super(service, KscAccountService.ACTION_BIND_EMAIL, account, args, callback);
	}
}
