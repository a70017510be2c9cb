/*
 * Holds the one loaded theme and answers style lookups from it. The singleton reads main.ini in
 * the internal theme directory through MainConfig, then that theme's theme.ini through
 * ThemeConfig. validate sets two flags: every resource must be non-blank with its image files
 * present, and now must fall in the theme's date range; isAvailable needs both. Lookup keys are
 * built as role, state and kind, such as button.pressed.image, and image values resolve to paths
 * under the internal directory plus the theme subdirectory. reload must run after new files are
 * installed, which ThemeService does.
 */
package cn.sybedor.android.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

public class ThemeManager {
	private Context context;
	private static ThemeManager instance;
	
	private String themeDir;
	
	private MainConfig mainConfig;
	private ThemeConfig themeConfig;
	
	private static boolean dateValid = false;
	private static boolean resourcesValid = true;
	
	/**
	 * The first Context passed is kept for the singleton's lifetime; later calls ignore their
	 * argument.
	 */
	public static synchronized ThemeManager getInstance(Context context) {
		if( instance == null )
			instance = new ThemeManager(context);
		return instance;
	}
	
	private ThemeManager(Context context) {
		if( context == null )
			throw new IllegalArgumentException("Context should not be null!");
			
		this.context = context;
		themeDir = ThemeUtils.getInternalThemeDir(this.context);
		reload();
	}
	
	private boolean fileExists(String path) {
		boolean ret = false;
		
		if( path != null && path.trim().length() > 0 ) {
			File file = new File(path);
			ret = file.exists();
		}
		
		return ret;
	}

	private void validate() {
		checkResources();
		checkDate();
	}
	
	/**
	 * Stops at the first bad entry; image files are checked relative to the internal theme
	 * directory joined with the theme subdirectory from main.ini.
	 */
	private synchronized void checkResources() {
		resourcesValid = true;
		if( mainConfig == null || themeConfig == null ) {
			resourcesValid = false;
			Log.e("ThemeManager", "mMainIni is " + mainConfig + ", mThemeIni is " + themeConfig);
		} else {
			Properties res = themeConfig.getResources();

			if (res != null) {
				Enumeration<Object> ks = res.keys();
				while (ks.hasMoreElements()) {
					String name = (String) ks.nextElement();
					if (name != null) {
						String value = res.getProperty(name);
						if (value == null || value.trim().length() == 0) {
							resourcesValid = false;
							Log.e("ThemeManager", "theme resource " + name + " is empty!");
							break;
						} else if( name.endsWith(".image") && !fileExists(themeDir
								+ mainConfig.getThemeDir() + value) ) {
							resourcesValid = false;
							Log.e("ThemeManager", "theme resource image " + name + "=" + value + " is not exists");
							break;
						}
					}
				}
			}
		}
	}
	
	private synchronized void checkDate() {
		dateValid = false;
		if( mainConfig == null || themeConfig == null )
			return;
		
		Date mStartDate = mainConfig.getStartDate();
		Date mEndDate = mainConfig.getEndDate();
		Date current = new Date(System.currentTimeMillis());
		
		// With one day as 86400000 ms: before the start is invalid; up to one day after the start
		// is valid even without an end; later, the end must exist, not precede the start, and now
		// must be before the end plus one day. E.g. a start of day D with no end is valid only for
		// the 24 hours from midnight of D.
		if( mStartDate == null ) {
			dateValid = false;
		} else if ( current.getTime() - mStartDate.getTime() < 0 ) {
			dateValid = false;
		} else if ( current.getTime() - mStartDate.getTime() >= 0 ) {
			if( current.getTime() - mStartDate.getTime() <= 86400000L ) {
				dateValid = true;
			} else if( mEndDate == null ) {
				dateValid = false;
			} else if( mStartDate.getTime() - mEndDate.getTime() > 0 ) {
				dateValid = false;
			} else if( mEndDate.getTime() + 86400000L - current.getTime() > 0 ) {
				dateValid = true;
			} else {
				dateValid = false;
			}
		}
	}
	
	/**
	 * If main.ini, or the theme.ini it points to, is missing, the matching field keeps its earlier
	 * value; a parse failure is logged, not thrown.
	 */
	private void loadConfigs() {
		try {
			if (fileExists(themeDir + "main.ini")) {
				mainConfig = new MainConfig(themeDir + "main.ini");

				if (mainConfig != null && mainConfig.getThemeDir() != null
						&& fileExists(themeDir + mainConfig.getThemeDir() + "theme.ini"))
					themeConfig = new ThemeConfig(themeDir
							+ mainConfig.getThemeDir() + "theme.ini");
			}
		} catch(Exception e) {
			Log.e("ThemeManager", "load theme ini error", e);
		}
	}

	private Drawable loadDrawable(Context context, String prefix) {
		Drawable d = null;
		if( prefix != null ) {
			// For example prefix "button.normal" looks up "button.normal.image" and passes the
			// resulting full path to ThemeUtils.createThemeDrawable; a missing key yields null.
			String image_name = prefix + ".image";
			String image = getThemeValue(image_name);
			
			if( image != null ) {
				d = ThemeUtils.createThemeDrawable(context, image);
			}
		}
		
		return d;
	}
	
	public Drawable getSrcDrawable(Context context, String roleName) {
		return loadDrawable(context, roleName + ".src");
	}
	
	public String getThemeValue(String key) {
		String value = null;
		if( mainConfig != null && mainConfig.getThemeDir() != null && themeConfig != null
				&& themeConfig.getResources() != null && themeConfig.getResources().getProperty(key) != null ) {
			// Joined without added separators: internal directory, then the theme subdirectory,
			// which MainConfig ends with a separator, then the value; e.g. value "bg.png" under
			// subdirectory "spring/" gives the internal directory plus "spring/bg.png".
			value = themeDir + mainConfig.getThemeDir() + themeConfig.getResources().getProperty(key);
		}
		
		return value;
	}
	
	public void reload() {
		loadConfigs();
		validate();
	}
	
	public Drawable getBackgroundDrawable(Context context, String roleName) {
		return loadDrawable(context, roleName + ".background");
	}

	public void checkUpdate() {
		// The query runs on a new ThemeUpdateThread only when ThemeUtils.isThemeOutdated returns
		// true; this call returns at once.
		if( ThemeUtils.isThemeOutdated(context) ) {
    		Thread t = new ThemeUpdateThread(context);
    		t.start();
		}
	}
	
	public Drawable getPopupDrawable(Context context, String roleName) {
		// Nesting gives the key roleName + ".popup.background.image".
		return getBackgroundDrawable(context, roleName + ".popup");
	}
	
	public boolean isAvailable() {
		
		return dateValid && resourcesValid;
	}
	
	/**
	 * Only checks that the .color key exists; getColor parses the value, so any color text here
	 * yields a drawable.
	 */
	public Drawable getColorDrawable(Context context, String prefix) {
		String color_value_name = null;
		color_value_name = prefix + ".color";
		String color_value = null;
		if( themeConfig != null && themeConfig.getResources() != null )
			color_value = themeConfig.getResources().getProperty(color_value_name);
		
		Drawable rawable = null;
		if( color_value != null) {
			rawable = new ColorDrawable(getColor(context, prefix));
		}
		return rawable;
	}
	
	public int getColor(Context context, String prefix) {
		String color_value_name = null;
		color_value_name = prefix + ".color";
		String color_value = null;
		if( themeConfig != null && themeConfig.getResources() != null )
			color_value = themeConfig.getResources().getProperty(color_value_name);
		
		int a = 0xFF;
		int r = 0x00;
		int g = 0x00;
		int b = 0x00;
		// E.g. "0x80336699" gives a=0x80, r=0x33, g=0x66, b=0x99, while "336699" keeps alpha 0xFF.
		// Digits beyond eight and a single leading odd digit are ignored; a non-hex pair makes
		// Integer.decode throw NumberFormatException, not caught here. A missing key yields opaque
		// black.
		if( color_value != null) {
			color_value = color_value.toLowerCase(Locale.getDefault());
			if( color_value.startsWith("0x") )
				color_value = color_value.substring(2, color_value.length());
			
			int length = color_value.length();
			int cursor = 3;

			// Hex pairs are read from the end: blue, green, red, then alpha
			while( length - 2 >= 0 && cursor - 0 >= 0 ) {
				String cs = color_value.substring(length - 2, length);
				int value = Integer.decode("0x" + cs);
				switch(cursor) {
					case 3:
						b = value;
						break;
					case 2:
						g = value;
						break;
					case 1:
						r = value;
						break;
					case 0:
						a = value;
						break;
				}
				length -= 2;
				cursor--;
			}
		}
		return Color.argb(a, r, g, b);
	}

	public Drawable getPressedColorDrawable(Context context, String roleName) {
		return getColorDrawable(context, roleName + ".pressed");
	}

	public Drawable getNormalColorDrawable(Context context, String roleName) {
		return getColorDrawable(context, roleName + ".normal");
	}

	public Drawable getPressedImageDrawable(Context context, String roleName) {
		return loadDrawable(context, roleName + ".pressed");
	}

	public Drawable getNormalImageDrawable(Context context, String roleName) {
		return loadDrawable(context, roleName + ".normal");
	}

	public Drawable getFocusedDrawable(Context context, String roleName) {
		return loadDrawable(context, roleName + ".focused");
	}

	public Drawable getSelectedDrawable(Context context, String roleName) {
		return loadDrawable(context, roleName + ".selected");
	}
	
}
