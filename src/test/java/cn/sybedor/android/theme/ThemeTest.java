package cn.sybedor.android.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import cloudserver.CloudServer;
import cn.norvavio.livespace.R;
import cn.sybedor.android.theme.widget.ThemeButton;
import cn.sybedor.android.theme.widget.ThemeImageView;
import cn.sybedor.android.theme.widget.ThemeTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.file.Files;

/** Theme update and apply, against the stand-in theme server (part of stubs/cloudserver). */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
	private CloudServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Field instance = ThemeManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		for (int tries = 0; server == null; tries++) {
			try {
				server = new CloudServer(Uri.parse(app.getString(R.string.theme_api_url)).getPort(),
						Files.createTempDirectory("cloud").toFile(), new File("stubs/cloudserver/users.txt"));
			} catch (BindException e) { // another build on this machine holds the port
				if (tries > 240)
					throw e;
				Thread.sleep(500);
			}
		}
		server.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** What the program's start does: check for themes, then run the service it starts. */
	private void update() throws Exception {
		ThemeManager.getInstance(app).checkUpdate();
		Intent started = null;
		for (int i = 0; i < 200 && started == null; i++, Thread.sleep(50))
			started = shadowOf(app).getNextStartedService();
		assertNotNull("ThemeService started", started);
		Robolectric.buildIntentService(ThemeService.class, started).create().get().onHandleIntent(started);
	}

	private AttributeSet tag(String role) {
		return Robolectric.buildAttributeSet().addAttribute(android.R.attr.tag, role).build();
	}

	@Test
	public void updateInstallsTheThemeOfToday() throws Exception {
		update();
		String dir = ThemeUtils.getInternalThemeDir(app);
		String main = new String(Files.readAllBytes(new File(dir, "main.ini").toPath()));
		assertTrue(main, main.contains("20100101-20991230=everyday/"));
		assertTrue(main, main.contains("20991231-20991231=newyear/"));
		assertTrue(main, main.contains("update_time=20991231"));
		assertTrue(new File(dir, "everyday/title_bar.png").isFile());
		ThemeManager themes = ThemeManager.getInstance(app);
		assertTrue(themes.isAvailable());
		// newyear's window is not today: everyday is the theme in use
		assertEquals(dir + "everyday/title_bar.png", themes.getThemeValue("title_bar.background.image"));
		assertFalse(ThemeUtils.isThemeOutdated(app));
	}

	@Test
	public void widgetsShowTheThemeForTheirRole() throws Exception {
		int plainColor = new TextView(app).getCurrentTextColor();
		assertEquals(plainColor, new ThemeTextView(app, tag("title_text")).getCurrentTextColor());
		assertNull(new ThemeImageView(app, tag("icon_title_down")).getDrawable());

		update();
		assertEquals(0xFFFFFFFF, new ThemeTextView(app, tag("title_text")).getCurrentTextColor());
		assertNotNull(new ThemeImageView(app, tag("icon_title_down")).getDrawable());
		ThemeButton button = new ThemeButton(app, tag("title_button"));
		assertEquals(ThemeUtils.createThemeDrawable(app, ThemeManager.getInstance(app)
				.getThemeValue("title_button.normal.image")).getIntrinsicWidth(),
				button.getBackground().getCurrent().getIntrinsicWidth());
	}
}
