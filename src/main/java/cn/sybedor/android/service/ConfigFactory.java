/*
 * Builds one process-wide Config lazily. The class named in manifest meta-data is created by
 * reflection, a fixed class name is tried when none is set, and DefaultConfig is used if
 * construction fails for any reason. getConfig caches the first result, so later calls ignore
 * their Context.
 */
package cn.sybedor.android.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.sybedor.android.logging.Logger;

import java.lang.reflect.Constructor;

public final class ConfigFactory {
	
    /**
     * Volatile so that a Config built under the lock is fully visible to threads that read it
     * without locking.
     */
    private static volatile Config config;

	// The Config implementation is named by the KSC_MID_CONFIG meta-data of the application.
	private static Config loadConfig(Context context) {
		String cName = null;
		// Any failure here, including a missing metaData bundle, is swallowed and leaves cName
		// null, which triggers the fallback name below.
		try{
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			cName = info.metaData.getString("KSC_MID_CONFIG");
		}catch(Exception e){ }
		
		if (TextUtils.isEmpty(cName)) {
			Logger.warn("ConfigFactory", 
					"Not define KSC_MID_CONFIG meta-data in AndroidManifest.xml");
			cName = "cn.sybedor.android.MidConfig";
		}
		Class<?> cClass = null;
		try {
			cClass = Class.forName(cName);
			Constructor<?> ctor = cClass.getConstructor(Context.class);
			return (Config) ctor.newInstance(context);
		} catch (Throwable e) {
			Logger.error("ConfigFactory", "Failed load cofig from " + cName, e);
			
			return new DefaultConfig(context);
		}
	}
	
	public static Config getConfig(Context context) {
        Config c = config;
        if (c == null) {
            synchronized (ConfigFactory.class) {
                c = config;
                if (c == null) {
                    c = loadConfig(context);
                    config = c;
                }
            }
        }
        return c;
    }
}
