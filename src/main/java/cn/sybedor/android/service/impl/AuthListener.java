/*
 * Saves a new access token into the account's KssUser row by loading the user through the
 * service's resolver, setting the token and secret, and committing.
 */
package cn.sybedor.android.service.impl;

import cn.sybedor.android.provider.KssUser;
import cn.sybedor.android.sdk.OnAccessTokenListener;
import cn.sybedor.android.sdk.oauth.AccessToken;

/**
 * Stores an account's access token again whenever the SDK obtains a new one.
 */
class AuthListener implements OnAccessTokenListener {
	final KscAccountService service;
	final String account;

	AuthListener(KscAccountService service, String account) {
		this.service = service;
		this.account = account;
	}

	@Override
	public void onAccessToken(AccessToken token) {
		// A null token leaves the stored one unchanged.
		if (token == null) {
			return;
		}
		// Locks on the service so this read-modify-write does not interleave with CheckTokenTask,
		// which writes user rows under the same lock.
		synchronized (service) {
			KssUser user = KssUser.getUser(service.mResolver, account);
			user.setToken(token.getToken(), token.getSecret());
			user.commitChange(service.mResolver);
		}
	}
}
