/*
 * Drives a logged-in TabController's file list through files written on the server: the three root
 * entries, a folder listing, a refresh, a row's details, the parent-folder and locate buttons, and
 * a folder that another user shares. Each step starts from the folder the step before left open,
 * so the order matters: locate, for instance, needs the file opened earlier, and the shared branch
 * is reached by climbing back to the root.
 */
package cn.norvavio.livespace;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.Test;

/** The file list panel: folders, the shared folders, refresh, locate and the parent folder. */
public class FileListTest extends ScreenTest {

	/**
	 * The folder label is what the navigation steps compare against after each move.
	 */
	private static String folder(TabController tab) {
		return ((TextView) tab.fileListView.findViewById(R.id.list_folder)).getText().toString();
	}

	private static void tap(TabController tab, int id) {
		tab.fileListView.findViewById(id).performClick();
	}

	@Test
	public void browseFoldersAndSharesRefreshLocateAndGoUp() throws Exception {
		// The time is converted through the system zone, so the details row, which prints local
		// time, shows the same wall-clock value back.
		put("alice/docs/a.txt", "alpha").setLastModified(LocalDateTime.of(2020, 1, 2, 18, 24, 59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		put("bob/project/plan.txt", "plan");
		// This tab-separated line in the server's data is what later makes the second user's
		// project folder appear under Shared with me.
		put("shares.txt", "bob\tproject\talice\t1\n");
		TabController tab = logIn("alice", "alice-pw", false);
		assertEquals(asList("My Documents", "Shared by me", "Shared with me"), rows(tab));
		tapRow(tab, "My Documents");
		tapRow(tab, "docs");
		assertEquals("docs", folder(tab));
		// The file is written after the listing was fetched, so it shows only once refresh fetches
		// the folder again.
		put("alice/docs/b.txt", "beta");
		tap(tab, R.id.iconrefresh);
		waitFor("the new file", () -> rows(tab).equals(asList("a.txt", "b.txt")));
		ListView list = tab.fileListView.listView;
		// The details are read from a second, newly built row view, so the detail state must live
		// in the adapter or its item, not only in the clicked view.
		list.getAdapter().getView(0, null, list).findViewById(R.id.icondetail).performClick(); // the row's details
		assertEquals("Modified: 2020-01-02 18:24:59", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.fileinfo_down_info2)).getText().toString());

		tapRow(tab, "b.txt");
		// Opening a file makes the first tab, and the left button brings the list back over it.
		waitFor("tab", () -> tab.tabArray.size() == 1);
		tabActivity(tab);
		tab.findViewById(R.id.left_button).performClick();
		// Up from docs lands in My Documents; because a file is open, locate is visible and jumps
		// back to that file's folder, selecting its row at position 1 (b.txt, after a.txt).
		tap(tab, R.id.list_parentfolder);
		assertEquals("My Documents", folder(tab));
		assertEquals(View.VISIBLE, tab.fileListView.findViewById(R.id.iconlocate).getVisibility());
		tap(tab, R.id.iconlocate);
		waitFor("located file", () -> tab.fileListView.listView.getSelectedItemPosition() == 1);
		assertEquals("docs", folder(tab));

		// Two steps up: first to My Documents, then to the root with its three entries.
		tap(tab, R.id.list_parentfolder);
		tap(tab, R.id.list_parentfolder);
		tapRow(tab, "Shared with me");
		// The sharer's row replaces a Loading… placeholder, so the test waits for the placeholder
		// to go first.
		waitFor("sharer", () -> !rows(tab).contains("Loading…"));
		tapRow(tab, "bob@example.com");
		tapRow(tab, "project");
		waitFor("the shared file", () -> rows(tab).contains("plan.txt"));
	}
}
