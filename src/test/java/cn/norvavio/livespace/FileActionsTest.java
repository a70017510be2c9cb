/*
 * Robolectric tests that drive a logged-in file list through ScreenTest's helpers. Files are put
 * on the test server, a row's action buttons are tapped, and the effects are checked on the list,
 * the server's data folder and the intents the screen starts. The second test sets a static
 * large-screen flag, under which the detail actions open in a dialog instead of the row, and
 * restores it in finally.
 */
package cn.norvavio.livespace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** From a file's row: delete it, open it with another app, send it by mail. */
public class FileActionsTest extends ScreenTest {

	/** Opens the row's action bar, unless open, and taps one of its buttons. */
	private static void action(TabController tab, String name, int button) {
		ListView list = tab.fileListView.listView;
		// Rows are found by the name shown in the list.
		int i = rows(tab).indexOf(name);
		FoldListView row = (FoldListView) list.getAdapter().getView(i, null, list);
		if (row.fileDetailDown.getVisibility() != View.VISIBLE) {
			row.findViewById(R.id.icondetail).performClick();
			// Fetched again after the tap, so the button is looked up in a row built with the
			// action bar open.
			row = (FoldListView) list.getAdapter().getView(i, null, list);
		}
		row.findViewById(button).performClick();
	}

	private static Intent started(TabController tab) {
		// Waits because the app may be started asynchronously; peeking leaves it queued for the
		// get below.
		waitFor("an app to be started", () -> shadowOf(tab).peekNextStartedActivity() != null);
		return shadowOf(tab).getNextStartedActivity();
	}

	@Test
	public void deleteOpenWithAndMail() throws Exception {
		put("alice/old.txt", "old");
		put("alice/plan.txt", "the plan");
		TabController tab = logIn("alice", "alice-pw", false);
		tapRow(tab, "My Documents");
		waitFor("files", () -> rows(tab).contains("plan.txt"));

		action(tab, "old.txt", R.id.del_file);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// In this dialog, the negative button is the one that goes on with the delete.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("row gone", () -> !rows(tab).contains("old.txt"));
		// The delete must also reach the server's data folder, not only the list.
		waitFor("deleted on the server", () -> !new File(data, "alice/old.txt").exists());

		action(tab, "plan.txt", R.id.download_file);
		Intent view = started(tab);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getBooleanExtra("openfile", false));
		// The viewed file is a local copy, and its bytes must match what was put on the server.
		assertEquals("the plan", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8"));

		action(tab, "plan.txt", R.id.sendmail_file);
		// The started intent wraps the send intent in EXTRA_INTENT, as a chooser does.
		Intent mail = started(tab).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		// The mail attaches the same local file that was opened for viewing.
		assertEquals(view.getData(), (Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void onALargeScreenTheDetailPopupDeletes() throws Exception {
		Switcher.XGA = true;
		try {
			put("alice/old.txt", "old");
			TabController tab = logIn("alice", "alice-pw", false);
			tapRow(tab, "My Documents");
			waitFor("files", () -> rows(tab).contains("old.txt"));
			ListView list = tab.fileListView.listView;
			// Row 0 is old.txt, the only file put in this test.
			list.getAdapter().getView(0, null, list).findViewById(R.id.icondetail).performClick();
			assertTrue(tab.fileListView.fileDetailDialog.isShowing());
			tab.fileListView.fileDetailView.findViewById(R.id.del_file).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			waitFor("row gone", () -> !rows(tab).contains("old.txt"));
			assertFalse(tab.fileListView.fileDetailDialog.isShowing());
		} finally {
			// Restored in finally because the flag is static and would otherwise affect later
			// tests.
			Switcher.XGA = false;
		}
	}
}
