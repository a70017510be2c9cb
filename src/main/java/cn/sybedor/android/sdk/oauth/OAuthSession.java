/*
 * Keeps a session's consumer key, root and two tokens. The tokens are guarded by the instance
 * lock, so they can be read and replaced from different threads.
 */
package cn.sybedor.android.sdk.oauth;

/**
 * The consumer (app key and secret), the path root and the tokens of one user.
 */
public abstract class OAuthSession {
	private final String mConsumerKey;
	private final ServerRoot mRoot;
	private AccessToken mAccessToken;
	private OAuthToken mOauthToken;

	protected OAuthSession(String consumerKey, String consumerSecret, ServerRoot root) {
		mConsumerKey = consumerKey;
		// A null root falls back to SYBEDOR.
		mRoot = root == null ? ServerRoot.SYBEDOR : root;
	}

	public String getConsumerKey() {
		return mConsumerKey;
	}

	public ServerRoot getRoot() {
		return mRoot;
	}

	public synchronized AccessToken getAccessToken() {
		return mAccessToken;
	}

	public synchronized void setAccessToken(String token, String secret) {
		// A null token clears the access token, whatever secret is passed.
		mAccessToken = token == null ? null : new AccessToken(token, secret);
	}

	public void setToken(String token, String secret) {
		setAccessToken(token, secret);
	}

	/** The request token that requestAccessToken exchanges. */
	public synchronized OAuthToken getOauthToken() {
		return mOauthToken;
	}

	public synchronized void setOauthToken(String token, String secret) {
		// Always creates a token object, even when both strings are null.
		mOauthToken = new OAuthToken(token, secret);
	}

	/** A token can be refreshed once there is one with its secret. */
	public boolean canRefresh() {
		// Reads through the synchronized getter, so the check sees one consistent token; the
		// result is false with no token or with a token that has no secret.
		AccessToken token = getAccessToken();
		return token != null && token.getSecret() != null;
	}
}
