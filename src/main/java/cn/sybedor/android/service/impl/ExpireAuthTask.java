/*
 * Wraps handleExpiredAccount for one account so it can be posted as a Runnable; all the work is in
 * KscAccountService.
 */
package cn.sybedor.android.service.impl;

/**
 * Tries to refresh an account whose token the server refused, marking it expired if that fails.
 */
class ExpireAuthTask implements Runnable {
	final KscAccountService service;
	final String account;

	ExpireAuthTask(KscAccountService service, String account) {
		this.service = service;
		this.account = account;
	}

	@Override
	public void run() {
		service.handleExpiredAccount(account);
	}
}
