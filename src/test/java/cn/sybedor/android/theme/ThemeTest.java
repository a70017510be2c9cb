/*
 * Starts a local cloud server on the theme API port and clears the ThemeManager singleton before
 * and after each test. installTheme finds the ThemeService intent that the tab activity queued and
 * runs its work directly, which writes main.ini and the theme images into the internal theme
 * folder. The second test opens the file browser on /Docs, after starting KscService, binding a
 * holder and signing in once. It checks the title bar's default look, installs the theme, opens a
 * new activity and checks that the text colour and drawables now come from the theme folder.
 */
package cn.sybedor.android.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import cloudserver.CloudServer;
import cn.norvavio.livespace.R;
import cn.sybedor.android.fragment.BaseFragment;
import cn.sybedor.android.fragment.SybedorTabActivity;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.Result;
import cn.sybedor.service.ServiceHolder;
import cn.sybedor.widget.TitleBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Theme update and apply, against the stand-in theme server (part of stubs/cloudserver). */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
	private CloudServer server;
	private Application app;
	private ServiceController<KscService> ksc;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		forgetThemes();
		// Constructing CloudServer binds the port, so a BindException is retried every 500 ms for
		// up to 242 attempts; start is called only once construction succeeds.
		for (int tries = 0; server == null; tries++) {
			try {
				// The port comes from the theme_api_url resource, and each test gets a new
				// temporary data folder.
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

	/** ThemeManager is one per process: each test (and what runs after) starts without one. */
	private static void forgetThemes() throws Exception {
		// Clears the private static instance by reflection, so the next getInstance builds a new
		// manager.
		Field instance = ThemeManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void tearDown() throws Exception {
		// Also run at teardown, so a manager built in this test does not carry into later tests.
		forgetThemes();
		// Only openFolder creates the service.
		if (ksc != null)
			ksc.destroy();
		server.stop();
	}

	/** Runs the ThemeService that the program's start asked for. */
	private void installTheme() throws Exception {
		Intent started = null;
		// Polls up to 200 times, 50 ms apart (about 10 s), draining every started-service intent
		// and keeping the first one aimed at ThemeService; the others are discarded.
		for (int i = 0; i < 200 && started == null; i++, Thread.sleep(50))
			for (Intent next; started == null && (next = shadowOf(app).getNextStartedService()) != null;)
				if (next.getComponent().getClassName().equals(ThemeService.class.getName()))
					started = next;
		assertNotNull("ThemeService started", started);
		// onHandleIntent is called directly on the test thread, so the theme is installed by the
		// time this returns.
		Robolectric.buildIntentService(ThemeService.class, started).create().get().onHandleIntent(started);
	}

	@Test
	public void updateInstallsTheThemeOfToday() throws Exception {
		// Creating the tab activity is what queues the ThemeService start that installTheme looks
		// for.
		Robolectric.buildActivity(SybedorTabActivity.class).create();
		installTheme();
		String dir = ThemeUtils.getInternalThemeDir(app);
		String main = new String(Files.readAllBytes(new File(dir, "main.ini").toPath()));
		// The installed main.ini lists both theme windows and the server's update time.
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

	/** The cloud program, alice signed in, opened at /Docs: its file browser's title bar. */
	private TitleBar openFolder() throws Exception {
		// The service, the binding and the sign-in happen once per test; a second call reuses them
		// and only builds a new activity.
		if (ksc == null) {
			ksc = Robolectric.buildService(KscService.class).create();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, KscService.class),
					ksc.get().onBind(new Intent(app, KscService.class).setAction("bindServiceManager")));
			ServiceHolder holder = new ServiceHolder(app);
			holder.bind();
			shadowOf(Looper.getMainLooper()).idle();
			CountDownLatch done = new CountDownLatch(1);
			holder.getAccountService().login("alice", "alice-pass", true, new ICallback.Stub() {
				@Override
				public void done(Result result) {
					done.countDown();
				}
			});
			assertTrue(done.await(15, TimeUnit.SECONDS));
		}
		SybedorTabActivity tab = Robolectric.buildActivity(SybedorTabActivity.class,
				new Intent(app, SybedorTabActivity.class).putExtra("current_path", "/Docs")).setup().get();
		// Runs up to 200 rounds of idling the looper and sleeping 50 ms (about 10 s) while waiting
		// for the files fragment to be added.
		for (int i = 0; i < 200 && tab.getSupportFragmentManager().findFragmentByTag("files") == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return ((BaseFragment) tab.getSupportFragmentManager().findFragmentByTag("files")).getTitleBar();
	}

	@Test
	public void fileBrowserTitleShowsTheTheme() throws Exception {
		TitleBar bar = openFolder();
		TextView title = (TextView) bar.findViewWithTag("title_text");
		assertEquals("Docs", title.getText().toString());
		// Before any theme is installed, the title uses a plain TextView's default colour, the
		// drop-down icon comes from R.drawable.icon_title_down, and the button keeps the default
		// background class.
		assertEquals(new TextView(bar.getContext()).getCurrentTextColor(), title.getCurrentTextColor());
		assertEquals(R.drawable.icon_title_down, shadowOf(title.getCompoundDrawables()[2]).getCreatedFromResId());
		assertEquals(new Button(bar.getContext()).getBackground().getClass(),
				bar.findViewWithTag("title_button").getBackground().getClass());

		installTheme();
		// A new activity is built after the install, so its title bar is inflated with the theme
		// in place.
		bar = openFolder();
		title = (TextView) bar.findViewWithTag("title_text");
		String dir = ThemeUtils.getInternalThemeDir(app) + "everyday/";
		// The text colour now comes from the theme as an opaque ARGB value.
		assertEquals(0xFF0D47A1, title.getCurrentTextColor());
		// Drawables are compared by intrinsic width, because a fresh decode of the same file is a
		// different object.
		assertEquals(ThemeUtils.createThemeDrawable(app, dir + "title_bar.png").getIntrinsicWidth(),
				bar.getBackground().getIntrinsicWidth());
		assertEquals(ThemeUtils.createThemeDrawable(app, dir + "icon_title_down.png").getIntrinsicWidth(),
				title.getCompoundDrawables()[2].getIntrinsicWidth());
		// getCurrent takes the state drawable in use, which the test expects to match
		// button_normal.png.
		assertEquals(ThemeUtils.createThemeDrawable(app, dir + "button_normal.png").getIntrinsicWidth(),
				bar.findViewWithTag("title_button").getBackground().getCurrent().getIntrinsicWidth());
	}
}
