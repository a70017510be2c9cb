/*
 * Reads a theme's theme.ini, taking version, id and name from [info] and the whole [res] section
 * of resource key=value pairs; only the res section is handed out, through getResources.
 */
package cn.sybedor.android.theme;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Properties;

public class ThemeConfig {
	private String version;
	private String themeId;
	private String name;
	
	private Properties resources;
	private Properties info;
	
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

	public ThemeConfig(String path) throws IOException {
		load(new IniReader(path));
	}

	private void load(IniReader ini) {
		version = ini.getValue("info", "theme_version");
		
		themeId = ini.getValue("info", "theme_id");
		
		name = ini.getValue("info", "theme_name");
		
		resources = ini.getSection("res");
		info = ini.getSection("info");
	}

	public Properties getResources() {
		return resources;
	}
}
