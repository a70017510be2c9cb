/*
 * Concrete OAuthSession that adds nothing; it only forwards the constructor arguments.
 */
package cn.sybedor.android.sdk.oauth;

/**
 * A session keyed by the app's consumer key and secret.
 */
public class TokenSession extends OAuthSession {
	public TokenSession(String consumerKey, String consumerSecret, ServerRoot root) {
		super(consumerKey, consumerSecret, root);
	}
}
