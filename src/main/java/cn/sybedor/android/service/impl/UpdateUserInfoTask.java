/*
 * Only supplies ApiActionTask with ACTION_UPDATE_ACCOUNT_INFO, the account, a null argument and
 * the callback.
 */
package cn.sybedor.android.service.impl;

import cn.sybedor.android.service.aidl.ICallback;

/** KscAccountService's ACTION_UPDATE_ACCOUNT_INFO on the API thread. */
class UpdateUserInfoTask extends ApiActionTask {
	UpdateUserInfoTask(KscAccountService service, String account, ICallback callback) {
		super(service, KscAccountService.ACTION_UPDATE_ACCOUNT_INFO, account, null, callback);
	}
}
