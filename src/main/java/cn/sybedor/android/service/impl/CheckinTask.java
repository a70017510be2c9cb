/*
 * Fixes the action id to ACTION_CHECK_IN with null arguments and leaves the work to doApiAction.
 */
package cn.sybedor.android.service.impl;

import cn.sybedor.android.service.aidl.ICallback;

/** KscAccountService's ACTION_CHECK_IN on the API thread. */
class CheckinTask extends ApiActionTask {
	CheckinTask(KscAccountService service, String account, ICallback callback) {
		super(service, KscAccountService.ACTION_CHECK_IN, account, null, callback);
	}
}
