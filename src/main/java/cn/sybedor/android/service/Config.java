/*
 * Abstract per-app settings: subclasses supply the backup config, an empty OAuth session and the
 * action prefix, while the shared helpers build action names and give defaults for the file root
 * and preview count.
 */
package cn.sybedor.android.service;

import android.content.Context;
import android.text.TextUtils;

import cn.sybedor.android.service.aidl.UserBakConfig;
import cn.sybedor.android.sdk.oauth.OAuthSession;
import cn.sybedor.android.utils.FileUtils;

public abstract class Config{
	
	private static final String ACTION_EMPTY = "EMPTY";

	protected final Context mContext;
	
	public Config(Context context){
		mContext = context;
	}
	
	/**
	 * Defaults to null rather than an empty array, so callers must check for null.
	 */
	public String[] getRequireServices() {
	    return null;
	}
    public abstract UserBakConfig createUserBakConfig();
	public abstract OAuthSession generateEmptySession();
	public abstract String getActionPrefix();
	
    /**
     * A null or empty action becomes "EMPTY". For example, prefix "cn.sybedor.android" and "sync"
     * give "cn.sybedor.android.sync".
     */
    public final String getAction(String action) {
        if (TextUtils.isEmpty(action)) {
            action = ACTION_EMPTY;
        }
        return getActionPrefix() + "." + action;
    }
    
	/**
	 * Defaults to the app root from FileUtils; DefaultConfig overrides it with a folder on
	 * external storage.
	 */
	public String getLocalFileRoot() {
		return FileUtils.getAppRoot(mContext, false).toString();
	}
	
	public int getPreviewCount() {
		return 1;
	}
}
