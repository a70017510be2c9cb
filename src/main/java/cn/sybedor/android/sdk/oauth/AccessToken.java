/*
 * Typed OAuthToken for access tokens; it adds nothing beyond the constructor.
 */
package cn.sybedor.android.sdk.oauth;

/**
 * The access token of a signed-in user.
 */
public class AccessToken extends OAuthToken {
	public AccessToken(String token, String secret) {
		super(token, secret);
	}
}
