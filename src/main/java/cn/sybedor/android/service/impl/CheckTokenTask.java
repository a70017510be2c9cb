/*
 * Runs on the API thread with the user row already loaded and saves the refreshed token and login
 * date under the service lock.
 */
package cn.sybedor.android.service.impl;

import cn.sybedor.android.provider.KssUser;
import cn.sybedor.android.sdk.api.ApiClient2;
import cn.sybedor.android.sdk.oauth.OAuthToken;

/**
 * Renews the token of an account last signed in a week or more ago, then schedules the next
 * check. An account whose token can't be renewed is handed to the expiry path.
 */
class CheckTokenTask implements Runnable {
	final KscAccountService service;
	final String account;
	final KssUser user;

	CheckTokenTask(KscAccountService service, String account, KssUser user) {
		this.service = service;
		this.account = account;
		this.user = user;
	}

	@Override
	public void run() {
		ApiClient2 api = service.getApi(account);
		// With no client for the account, the task returns without rescheduling, so checkTokenTime
		// is not called on this path.
		if (api == null) {
			return;
		}
		try {
			// A missing or non-refreshable session is thrown into the same catch as a failed
			// refresh, so both cases end in authExpired.
			if (api.getSession() == null || !api.getSession().canRefresh()) {
				throw new IllegalStateException("Token of " + account + " can't be refreshed.");
			}
			api.refreshToken();
			OAuthToken token = api.getSession().getAccessToken();
			// Uses the same lock as AuthListener, which writes the same rows.
			synchronized (service) {
				user.setToken(token.getToken(), token.getSecret());
				user.updateLoginDate();
				user.commitChange(service.mResolver);
			}
		} catch (Exception e) {
			service.authExpired(account);
		}
		// Runs after both success and failure, so the next check is scheduled from the recomputed
		// oldest token time.
		service.updateOldestTokenTime();
		service.checkTokenTime();
	}
}
