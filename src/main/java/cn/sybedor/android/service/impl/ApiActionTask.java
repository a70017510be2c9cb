/*
 * Captures an account API action's id, account, arguments and callback so the call can be posted
 * as a Runnable and run later by doApiAction. Subclasses only fix the action id and, where needed,
 * pass the arguments on.
 */
package cn.sybedor.android.service.impl;

import android.os.Bundle;

import cn.sybedor.android.service.aidl.ICallback;

/**
 * Runs one account API action on the API thread and reports it to the callback.
 */
class ApiActionTask implements Runnable {
	final KscAccountService service;
	final int actionId;
	final String account;
	final Bundle args;
	final ICallback callback;

	ApiActionTask(KscAccountService service, int actionId, String account,
			Bundle args, ICallback callback) {
		this.service = service;
		this.actionId = actionId;
		this.account = account;
		this.args = args;
		this.callback = callback;
	}

	@Override
	public void run() {
		service.doApiAction(actionId, account, args, callback);
	}
}
