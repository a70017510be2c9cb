package cn.sybedor.android.service;

import android.content.Context;
import android.os.Environment;

import cn.sybedor.android.sdk.oauth.OAuthSession;
import cn.sybedor.android.sdk.oauth.ServerRoot;
import cn.sybedor.android.sdk.oauth.TokenSession;
import cn.sybedor.android.service.aidl.UserBakConfig;

import java.io.File;

/**
 * Used when the named Config class cannot be loaded. Local files go under "Sybedor" on external
 * storage rather than the app root.
 */
class DefaultConfig extends Config{
	
	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	
	DefaultConfig(Context context) {
		super(context);
	}

	@Override
	public UserBakConfig createUserBakConfig() {
		return new UserBakConfig();
	}
	@Override
	public OAuthSession generateEmptySession() {
		return new TokenSession(CONSUMER_KEY, CONSUMER_SECRET, ServerRoot.SYBEDOR);
	}

	@Override
	public String getActionPrefix() {
		return "cn.sybedor.android";
	}

	@Override
	public String getLocalFileRoot() {
		return new File(Environment.getExternalStorageDirectory(), "Sybedor").getPath();
	}
	
}
