/*
 * Immutable pair of token string and secret; either may be null, since nothing checks them.
 */
package cn.sybedor.android.sdk.oauth;

/**
 * A token and its secret.
 */
public class OAuthToken {
	private final String mToken;
	private final String mSecret;

	public OAuthToken(String token, String secret) {
		mToken = token;
		mSecret = secret;
	}

	public String getToken() {
		return mToken;
	}

	public String getSecret() {
		return mSecret;
	}
}
