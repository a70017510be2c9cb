/*
 * Links a theme query to installation: fetched themes go to ThemeService through the theme_infos
 * extra it reads, and either outcome marks the theme as updated through
 * ThemeUtils.markThemeUpdated.
 */
package cn.sybedor.android.theme;

import android.content.Intent;
import android.util.Log;

class ThemeUpdateCallback implements ThemeCallback {
	final ThemeUpdateThread owner;
	
	ThemeUpdateCallback(ThemeUpdateThread thread) {
		owner = thread;
	}
	
	@Override
	public void onNoThemes(String response) {
		Log.i("ThemeUpdateThread", response);
		ThemeUtils.markThemeUpdated(owner.context);
	}

	@Override
	public void onThemesFetched(String response, ThemeInfo[] infos) {
		Log.i("ThemeUpdateThread", response);
		Intent intent = new Intent(owner.context, ThemeService.class);
		intent.putExtra("theme_infos", infos);
		owner.context.startService(intent);
		
		ThemeUtils.markThemeUpdated(owner.context);
	}
	
}
