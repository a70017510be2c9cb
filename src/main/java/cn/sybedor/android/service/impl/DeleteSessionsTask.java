/*
 * Fixes the action id to ACTION_DELETE_SESSIONS; the args Bundle is passed through unchanged to
 * doApiAction.
 */
package cn.sybedor.android.service.impl;

import android.os.Bundle;

import cn.sybedor.android.service.aidl.ICallback;

/** KscAccountService's ACTION_DELETE_SESSIONS on the API thread. */
class DeleteSessionsTask extends ApiActionTask {
	DeleteSessionsTask(KscAccountService service, String account, Bundle args,
			ICallback callback) {
		super(service, KscAccountService.ACTION_DELETE_SESSIONS, account, args, callback);
	}
}
