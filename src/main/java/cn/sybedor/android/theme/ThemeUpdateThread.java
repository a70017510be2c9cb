/*
 * Runs one theme query off the main thread: it reads update_time from main.ini, falling back to
 * the current date as yyyyMMdd when the file or key is missing, and passes it to
 * ThemeApi.fetchThemes, whose callback runs on this same thread.
 */
package cn.sybedor.android.theme;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ThemeUpdateThread extends Thread {
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	Context context;
	

	public ThemeUpdateThread(Context context) {
		this.context = context;
	}

	public void run() {
		String dir = ThemeUtils.getInternalThemeDir(context);
		try {
			File mainIniFile = new File(dir + "main.ini");
			String updateTime = dateFormat.format(new Date());
			if( mainIniFile.exists() && mainIniFile.isFile() ) {
				MainConfig mainIni = new MainConfig(dir + "main.ini");
				if (mainIni != null && mainIni.getUpdateTime() != null)
					updateTime = mainIni.getUpdateTime();
			}
			ThemeApi.fetchThemes(context, updateTime, "", new ThemeUpdateCallback(this));
		} catch (IOException e) {
			// A main.ini that cannot be read skips the query entirely.
			Log.e("ThemeUpdateThread", "ThemeUpdateThread error", e);
		}
	}

}
