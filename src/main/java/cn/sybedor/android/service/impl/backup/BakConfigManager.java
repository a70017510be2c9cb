/*
 * Process-wide singleton that loads and stores each user's backup configuration as a Bundle in
 * that user's preferences. It also hands out one shared temp-file filter and path resolver.
 * getUserConfig reads the stored Bundle if present. Otherwise it migrates an older BackupConfig
 * when one exists, or builds a default from the app config. It saves that result, so later calls
 * read the stored copy.
 */
package cn.sybedor.android.service.impl.backup;

import android.content.Context;
import android.os.Bundle;

import cn.sybedor.android.service.ConfigFactory;
import cn.sybedor.android.service.aidl.UserBakConfig;
import cn.sybedor.android.utils.PrefsEditor;
import cn.sybedor.android.utils.PrefsUtils;

import java.io.FileFilter;

public class BakConfigManager {
	private static BakConfigManager instance;
	private Context context;
	private final FileFilter fileFilter = new TempFileFilter(this);
	private final PathResolver changeListener = new DefaultPathResolver(this);
	
	public static synchronized BakConfigManager getInstance(Context context) {
		if (instance == null) {
			// The first caller's context is kept for the life of the process; contexts passed
			// later are ignored.
			instance = new BakConfigManager(context);
		}
		return instance;
	}
	
	private BakConfigManager(Context context) {
		this.context = context;
	}
	
	public UserBakConfig getUserConfig(String user) {
		PrefsUtils pres = PrefsUtils.getPreferences(context, user);
		if (pres.contains("config_user_bak")) {
			Bundle b = pres.getBundle("config_user_bak", null);
			return new UserBakConfig(b);
		}
		
		UserBakConfig config;
		if (BackupConfig.hasUserConfig(context, user)) {
			BackupConfig old = new BackupConfig(context, user);
			config = new UserBakConfig(old);
			saveUserConfig(user, config);
		} else {
			config = ConfigFactory.getConfig(context).createUserBakConfig();
			config.setAccount(user);
			saveUserConfig(user, config);
		}
		return config;
	}

	public FileFilter getFileFilter() {
		return fileFilter;
	}

	public void saveUserConfig(String user, UserBakConfig config) {
		PrefsEditor editor = (PrefsEditor) PrefsUtils.getPreferences(context, user).edit();
		editor.putBundle("config_user_bak", config.toBundle());
		editor.commit();
	}
	
	public PathResolver getChangeListener() {
		return changeListener;
	}
	
}
