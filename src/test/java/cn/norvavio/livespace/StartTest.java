/*
 * Checks where a start leads. The launcher's activity is TabController, which finishes and starts
 * LoginController when nobody is logged in. It shows the file list at once when a new process
 * reads back a remembered session. A file sent to it before login is kept in the application's
 * lauchUri.
 */
package cn.norvavio.livespace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;

/** The launcher opens TabController, which sends a user without a session to the login screen. */
public class StartTest extends ScreenTest {

	@Test
	public void launcherOpensTabControllerWhichSendsANewUserToLogin() {
		Intent start = switcher.getPackageManager().getLaunchIntentForPackage(switcher.getPackageName());
		assertEquals(TabController.class.getName(), start.getComponent().getClassName());
		TabController tab = launch(TabController.class, start);
		// The tab finished in onCreate, so launch destroyed it instead of starting it.
		assertTrue(tab.isFinishing());
		assertEquals(LoginController.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRememberedUserGoesStraightToTheFileList() throws Exception {
		logIn("alice", "alice-pw", true).finish();
		newProcess(); // a new process: the session is read back
		TabController tab = launch(TabController.class, null);
		// Staying open means the session saved before newProcess was read back.
		assertFalse(tab.isFinishing());
		assertTrue(rows(tab).contains("My Documents"));
	}

	@Test
	public void aFileSharedBeforeLoginIsKeptForAfterLogin() throws Exception {
		File file = put("outside/report.txt", "figures");
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		assertTrue(launch(TabController.class, send).isFinishing());
		// The URI is kept on the application, so it outlives the tab that finished.
		assertEquals(Uri.fromFile(file), switcher.lauchUri);
	}
}
