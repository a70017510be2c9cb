/*
 * Covers the files tab's own folder and file operations against the server: a new folder with an
 * empty, a valid and a taken name, a rename through a row's menu, and a delete after confirming.
 * menu opens a row's action menu and picks an item by its displayed text; other tests reuse it.
 */
package cn.sybedor.android.fragment;

import static cn.sybedor.android.CloudScreens.*;
import static cn.sybedor.android.fragment.BrowseTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.norvavio.livespace.R;
import cn.sybedor.android.CloudScreens;

/** New folder (an empty or taken name gets its message), rename, delete after confirming. */
@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {

    @Before
    public void setUp() throws Exception {
        CloudScreens.start();
    }

    @After
    public void tearDown() {
        CloudScreens.stop();
    }

    /** A row's menu button, then the menu item with the text. */
    static void menu(FileBrowserFragment f, String name, int item) {
        // Runs pending main looper work so the list has laid out its rows before a child is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts only visible rows, so the cursor position is shifted by the first
        // visible position; a row scrolled off screen gives null here.
        View row = f.listView.getChildAt(names(f).indexOf(name) - f.listView.getFirstVisiblePosition());
        row.findViewById(R.id.file_multi_operation).performClick();
        // The item is found by its displayed string inside the actionMenu popup's content.
        withText(f.actionMenu.getContentView(), f.getString(item)).performClick();
    }

    @Test
    public void newFolderRenameDelete() throws Exception {
        cloudFile("/old.txt", "text");
        SybedorTabActivity tab = signedIn();
        FileBrowserFragment f = files(tab);
        waitFor(() -> names(f).contains("old.txt"));

        more(tab, "files", 3400);
        // The empty name's toast is asserted at once, with no waitFor, unlike the server's answers
        // below.
        answer(R.id.new_folder_name, "", DialogInterface.BUTTON_POSITIVE);
        assertEquals(tab.getString(R.string.unavailable_new_folder_name), lastToast());
        more(tab, "files", 3400);
        answer(R.id.new_folder_name, "work", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> tab.getString(R.string.new_folder_success).equals(lastToast()));
        assertTrue(cloudNames("/").contains("work"));
        more(tab, "files", 3400);
        answer(R.id.new_folder_name, "work", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> tab.getString(R.string.new_folder_failed).equals(lastToast())); // the server refuses a taken name

        menu(f, "old.txt", R.string.rename);
        answer(R.id.new_name, "new.txt", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> tab.getString(R.string.rename_succeed).equals(lastToast()));
        waitFor(() -> cloudNames("/").contains("new.txt") && !cloudNames("/").contains("old.txt"));

        // The list is refreshed so the renamed row exists before its menu is opened.
        more(tab, "files", 3007); // refresh
        waitFor(() -> names(f).contains("new.txt"));
        menu(f, "new.txt", R.string.delete);
        answer(0, null, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !cloudNames("/").contains("new.txt"));
    }
}
