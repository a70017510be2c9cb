/*
 * Drives the files tab's FileBrowserFragment over the cloud: entering a folder, the title bar
 * layout, row dates, sort orders, the list and grid views, refresh, the path dropdown and going
 * back. names and tap are static helpers that the other fragment tests reuse through a static
 * import. names reads the adapter's cursor rather than the views, so it also sees rows that have
 * not been laid out.
 */
package cn.sybedor.android.fragment;

import static cn.sybedor.android.CloudScreens.*;
import static org.junit.Assert.*;

import android.database.Cursor;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.norvavio.livespace.R;
import cn.sybedor.android.CloudScreens;

/** Browse the cloud folders from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Before
    public void setUp() throws Exception {
        CloudScreens.start();
    }

    @After
    public void tearDown() {
        CloudScreens.stop();
    }

    /**
     * Finds the files tab's fragment by its tag; findFragmentByTag gives null if the tab has not
     * been added.
     */
    static FileBrowserFragment files(SybedorTabActivity tab) {
        return (FileBrowserFragment) tab.getSupportFragmentManager().findFragmentByTag("files");
    }

    /** The names the list shows, in order. */
    static List<String> names(FileBrowserFragment f) {
        List<String> names = new ArrayList<>();
        // Walks positions from 0 until moveToPosition fails. A null cursor, before the first load,
        // gives an empty list, which is why callers poll with waitFor.
        Cursor c = f.listAdapter.getCurrentCursor();
        for (int i = 0; c != null && c.moveToPosition(i); i++) names.add(c.getString(c.getColumnIndex("name")));
        return names;
    }

    static void tap(AbsListView list, int position) {
        // Builds the row with getView and passes position as both the position and the id of the
        // click.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void browse() throws Exception {
        cloudFile("/docs/big.txt", "a much longer text than the other one");
        cloudFile("/docs/small.txt", "short");
        // The bracketed folder name is shown as the my_photo string, as the assertion below
        // checks.
        cloudFile("/[Pictures]", null);
        SybedorTabActivity tab = signedIn();
        FileBrowserFragment f = files(tab);
        waitFor(() -> names(f).contains("docs"));
        assertNotNull("special folder's name", withText(f.getView(), tab.getString(R.string.my_photo)));

        tap(f.listView, names(f).indexOf("docs"));
        waitFor(() -> names(f).contains("small.txt"));
        assertEquals("/docs", f.getCurrentDir());
        assertEquals("docs", f.getTitleBar().getTitle().toString());
        // on a small phone's screen (320 px) the title has room and the bar's last item is on the screen
        assertTrue(f.getTitleBar().findViewWithTag("title_text").getWidth() > f.getTitleBar().getWidth() / 4);
        assertTrue(f.getTitleBar().findViewById(R.id.title_bar_more).getRight() <= f.getTitleBar().getWidth());
        View row = f.listView.getAdapter().getView(0, null, f.listView);
        String date = ((TextView) row.findViewById(R.id.modified_time)).getText().toString();
        // The seeded files are new, so a date containing /70 would mean the time was displayed as
        // near zero.
        assertFalse(date, date.contains("/70 ")); // a file of today, not of January 1970

        more(tab, "files", 3103); // sort by size
        // The contents differ in length, so size order puts small.txt first and name order puts
        // big.txt first; waitFor covers each reload.
        waitFor(() -> names(f).indexOf("small.txt") < names(f).indexOf("big.txt"));
        more(tab, "files", 3102); // by name
        waitFor(() -> names(f).indexOf("big.txt") < names(f).indexOf("small.txt"));

        more(tab, "files", 3101); // grid
        // Switching replaces the first child of file_browser_content, and the fragment's same
        // gridView and listView instances are reused each time.
        assertEquals(f.gridView, ((LinearLayout) f.findView(R.id.file_browser_content)).getChildAt(0));
        more(tab, "files", 3100); // list
        assertEquals(f.listView, ((LinearLayout) f.findView(R.id.file_browser_content)).getChildAt(0));

        // This file is added on the server after the listing has loaded, so it shows up only
        // through the refresh.
        cloudFile("/docs/new.txt", "new");
        more(tab, "files", 3007); // refresh
        waitFor(() -> names(f).contains("new.txt"));

        // Child 1 of the title bar is taken as the title, and clicking it opens
        // dropdown_navigation.
        f.getTitleBar().getChildAt(1).performClick(); // the title: the path dropdown
        View dropdown = f.findView(R.id.dropdown_navigation);
        assertEquals(View.VISIBLE, dropdown.getVisibility());
        ((View) withText(dropdown, tab.getString(R.string.livespace)).getParent()).performClick();
        waitFor(() -> names(f).contains("docs"));
        assertEquals("/", f.getCurrentDir());

        tap(f.listView, names(f).indexOf("docs"));
        waitFor(() -> "/docs".equals(f.getCurrentDir()));
        // Back from /docs goes up to the root instead of leaving the tab.
        tab.onBackPressed();
        waitFor(() -> names(f).contains("docs"));
        assertEquals("/", f.getCurrentDir());
    }
}
