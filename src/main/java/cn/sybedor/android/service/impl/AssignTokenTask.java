/*
 * Fixes the action id to ACTION_ASSIGN_TOKEN with null arguments, and run goes to doApiAction.
 */
package cn.sybedor.android.service.impl;

import cn.sybedor.android.service.aidl.ICallback;

/** KscAccountService's ACTION_ASSIGN_TOKEN on the API thread. */
class AssignTokenTask extends ApiActionTask {
	AssignTokenTask(KscAccountService service, String account, ICallback callback) {
		super(service, KscAccountService.ACTION_ASSIGN_TOKEN, account, null, callback);
	}
}
