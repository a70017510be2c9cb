/*
 * Base for the screen tests. Before each test it starts a FileServer on the port from the
 * docServerAddress string, with a new temporary data folder, and rebuilds the application's file
 * system as a new process would; after the test it stops the server and clears the DmFileSystem
 * singleton. Tests write server files with put, open screens with launch or logIn, and wait with
 * waitFor, which runs the main looper and also sleeps so the app's own threads can progress.
 * ShadowXml and ShadowTabHostWithActivities are installed for every subclass through @Config.
 */
package cn.norvavio.livespace;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.norvavio.livespace.fs.DmFileSystem;
import cn.norvavio.livespace.fs.DmFileSystemTest;
import cn.norvavio.livespace.view.FileSystemList;

import fileserver.FileServer;

import java.io.File;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the screen tests share: the stand-in file server, the host's part of starting activities
 * (an activity that finishes in onCreate is not started; a tab's activity runs inside its
 * TabController, which Robolectric's TabHost doesn't do), and waiting for the app's threads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DmFileSystemTest.ShadowXml.class, ScreenTest.ShadowTabHostWithActivities.class })
public abstract class ScreenTest {

	/**
	 * The host's part of a TabHost that Robolectric's leaves out: the current tab's activity runs
	 * inside the ActivityGroup (one per tab tag, as LocalActivityManager keeps them), the tabs'
	 * indicators stand in the TabWidget, and clearAllTabs empties the shadow's own list of tabs.
	 */
	@Implements(TabHost.class)
	public static class ShadowTabHostWithActivities extends ShadowTabHost {
		/**
		 * The real TabHost supplies its context, the ActivityGroup, and its TabWidget.
		 */
		@RealObject
		TabHost host;
		/**
		 * Keyed by tab tag, so returning to a tab reuses the activity built before rather than
		 * building a second one; clearAllTabs leaves this map as it is.
		 */
		private final Map<String, Activity> activities = new HashMap<>();

		@Implementation
		protected void setCurrentTab(int index) {
			// The superclass call comes first so getCurrentTabSpec returns the newly chosen tab; a
			// tab whose content is not an intent gets no activity.
			super.setCurrentTab(index);
			Intent intent = shadowOf(getCurrentTabSpec()).getContentAsIntent();
			if (intent == null) return;
			// The host's context must be an ActivityGroup; any other context fails this cast.
			ActivityGroup group = (ActivityGroup) host.getContext();
			Activity child = activities.computeIfAbsent(getCurrentTabTag(), tag -> {
				ActivityController<? extends Activity> c = Robolectric.buildActivity(
						ReflectionHelpers.loadClass(group.getClassLoader(), intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
				// The parent is set before start, so getParent already returns the group during
				// onStart and onResume.
				shadowOf(c.get()).setParent(group);
				return c.start().postCreate(null).resume().visible().get();
			});
			// This is what the group's getCurrentActivity returns, which tabActivity and the
			// tests' waits read.
			shadowOf(group).setCurrentActivity(child);
		}

		@Implementation
		protected void addTab(TabHost.TabSpec spec) {
			// The spec goes into the shadow's private tabSpecs list by reflection rather than
			// through the superclass.
			ReflectionHelpers.<List<TabHost.TabSpec>>getField(this, "tabSpecs").add(spec);
			// Putting the indicator into the TabWidget places it in the view tree, where a test
			// can click views inside it.
			host.getTabWidget().addView(shadowOf(spec).getIndicatorAsView());
		}

		@Implementation
		protected void clearAllTabs() {
			// Each indicator is detached from its parent before the list is emptied; a view that
			// still has a parent cannot be added to another one later.
			List<TabHost.TabSpec> specs = ReflectionHelpers.getField(this, "tabSpecs");
			for (TabHost.TabSpec spec : specs) {
				View indicator = shadowOf(spec).getIndicatorAsView();
				if (indicator != null && indicator.getParent() != null) ((ViewGroup) indicator.getParent()).removeView(indicator);
			}
			specs.clear();
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected Switcher switcher;
	protected FileServer server;
	protected File data;
	protected int port;

	@Before
	public void startServer() throws Exception {
		// A fresh folder per test, which the TemporaryFolder rule deletes afterwards, so no test
		// sees another's files.
		data = tmp.newFolder();
		String address = RuntimeEnvironment.getApplication().getString(R.string.docServerAddress);
		port = Integer.parseInt(address.substring(address.indexOf(':') + 1));
		// Retries every 300 ms; the 102nd failed bind, after about 30 seconds of sleeping,
		// rethrows the BindException.
		for (int tries = 0; server == null; tries++) {
			try {
				server = new FileServer(port, data, new File("stubs/fileserver/users.txt"));
			} catch (BindException e) { // another build on this machine holds the port
				if (tries > 100) throw e;
				Thread.sleep(300);
			}
		}
		newProcess();
	}

	/** The file system is one per process: each test gets a new one, reading what was saved, as a new process would. */
	protected void newProcess() {
		// External storage is reported as mounted before the file system is built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		switcher = (Switcher) RuntimeEnvironment.getApplication();
		switcher.fileSystem.forceOffline = true;
		// Both the static instance and the application's field are cleared before initialize, so
		// initialize builds a new DmFileSystem that knows only what was saved.
		ReflectionHelpers.setStaticField(DmFileSystem.class, "dmInstance", null);
		switcher.fileSystem = null;
		switcher.initialize();
	}

	@After
	public void stopServer() {
		server.stop();
		// Cleared again after the test, so no instance tied to this test's server and folder is
		// left behind.
		ReflectionHelpers.setStaticField(DmFileSystem.class, "dmInstance", null);
	}

	// The path is relative to the server's data folder, with parent folders created and any
	// existing file overwritten. The File is returned so callers can set its time, delete it or
	// build a URI from it.
	protected File put(String path, String text) throws Exception {
		File f = new File(data, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	// An activity that finishes in onCreate is destroyed instead of started. Either way it is
	// returned, so callers check isFinishing.
	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).create();
		return c.get().isFinishing() ? c.destroy().get() : c.start().postCreate(null).resume().visible().get();
	}

	/** Logs in on the login screen and returns the TabController it opens. */
	protected TabController logIn(String name, String password, boolean remember) {
		LoginController login = launch(LoginController.class, null);
		((TextView) login.findViewById(R.id.login_emailAddressEdit)).setText(name);
		((TextView) login.findViewById(R.id.login_PasswordEdit)).setText(password);
		((CheckBox) login.findViewById(R.id.login_rememberMe)).setChecked(remember);
		login.findViewById(R.id.login_buttonLogin).performClick();
		waitFor("login", login::isFinishing);
		// The tab is built from the intent the login screen started, as Android would build it.
		TabController tab = launch(TabController.class, shadowOf(login).getNextStartedActivity());
		// The file list popup shows once the first listing is up, so a returned tab is ready for
		// rows and tapRow.
		waitFor("file list", tab.filePopWindow::isShowing);
		return tab;
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T tabActivity(TabController tab) {
		// The type is taken from the call site; a wrong one fails only where the result is
		// assigned.
		return (T) tab.getCurrentActivity();
	}

	protected static void waitFor(String what, BooleanSupplier done) {
		// Polls about every 100 ms: 50 ms of looper time runs delayed messages, and 50 ms of real
		// sleep lets background threads move. It fails after 40 seconds. The final idle runs
		// whatever the last check left posted.
		for (long end = System.currentTimeMillis() + 40000; !done.getAsBoolean();) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static List<String> rows(TabController tab) {
		List<String> names = new ArrayList<>();
		ListView list = tab.fileListView.listView;
		// Reads names from the adapter's items rather than from views, so no layout is needed;
		// every item must be a FileSystemList.
		for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((FileSystemList) list.getAdapter().getItem(i)).name);
		return names;
	}

	/** The popup that the right-hand button opens: the upload tab, network mode and account panel. */
	protected View settingsPopup(TabController tab) {
		tab.findViewById(R.id.right_button).performClick();
		// The popup is read as the application's latest popup window, so it must be the one the
		// click just opened.
		return shadowOf(switcher).getLatestPopupWindow().getContentView();
	}

	/** Taps the file list's row of that name, once the list shows it. */
	protected static void tapRow(TabController tab, String name) {
		waitFor(name, () -> rows(tab).contains(name));
		// The index is looked up again after the wait, and the position doubles as the row id in
		// the click.
		int i = rows(tab).indexOf(name);
		tab.fileListView.listView.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
