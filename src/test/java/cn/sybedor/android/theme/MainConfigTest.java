/*
 * Writes a main.ini with an info section and a single index line whose key is a date range built
 * around today, then loads it through MainConfig. A window from yesterday to tomorrow yields its
 * folder with a separator appended, while windows wholly in the past or in the future yield null.
 */
package cn.sybedor.android.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** main.ini names the theme folder whose date window holds today; a theme outside its dates is not used. */
public class MainConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MainConfig load(String indexLine) throws IOException {
		File ini = new File(tmp.newFolder(), "main.ini");
		try (FileWriter w = new FileWriter(ini)) {
			w.write("[info]\nupdate_time=20261201\n[index]\n" + indexLine + "\n");
		}
		return new MainConfig(ini.getPath());
	}

	private static String day(long offsetDays) {
		// The offset is multiplied as a long so that large offsets do not overflow; an offset of
		// -1 gives yesterday in the default time zone.
		return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + offsetDays * 86400000L));
	}

	@Test
	public void themeWhoseWindowHoldsTodayIsChosen() throws IOException {
		MainConfig config = load(day(-1) + "-" + day(1) + "=/themes/winter");
		// The folder comes back with File.separator appended, and update_time is returned as
		// written.
		assertEquals("/themes/winter" + File.separator, config.getThemeDir());
		assertEquals("20261201", config.getUpdateTime());
	}

	@Test
	public void themeOutsideItsDatesIsNotUsed() throws IOException {
		assertNull(load(day(-10) + "-" + day(-3) + "=/themes/old").getThemeDir());
		assertNull(load(day(2) + "-" + day(5) + "=/themes/next").getThemeDir());
	}
}
