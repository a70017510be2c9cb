/*
 * Fixes the action id to ACTION_BIND_MOBILE; the args Bundle is handed on unchanged to
 * doApiAction.
 */
package cn.sybedor.android.service.impl;

import android.os.Bundle;

import cn.sybedor.android.service.aidl.ICallback;

/** KscAccountService's ACTION_BIND_MOBILE on the API thread. */
class BindMobileTask extends ApiActionTask {
	BindMobileTask(KscAccountService service, String account, Bundle args,
			ICallback callback) {
		super(service, KscAccountService.ACTION_BIND_MOBILE, account, args, callback);
	}
}
