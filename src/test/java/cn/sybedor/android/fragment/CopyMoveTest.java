/*
 * Copies and moves cloud files into /docs through the folder picker, and uploads files that other
 * apps share. pasteIntoDocs holds the round trip that copy and move share: select a row by long
 * press, start the action from the more menu, pick docs, optionally make a folder there, confirm,
 * and hand the picker's result back to the tab. The test then checks the server: action 3000
 * leaves the source at the root, and 3107 removes it. A shared file goes through the transfer
 * queue, and a content link that no file backs is refused with a toast.
 */
package cn.sybedor.android.fragment;

import static cn.sybedor.android.CloudScreens.*;
import static cn.sybedor.android.fragment.BrowseTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.norvavio.livespace.R;
import cn.sybedor.android.CloudScreens;
import cn.sybedor.android.filebrowser.activity.FileBrowserDialogActivity;

/**
 * Copy and move through the cloud folder picker, which also makes a folder; a file shared
 * from another app is uploaded into the folder picked.
 */
@RunWith(RobolectricTestRunner.class)
public class CopyMoveTest {

    @Before
    public void setUp() throws Exception {
        CloudScreens.start();
    }

    @After
    public void tearDown() {
        CloudScreens.stop();
    }

    /** Long press on a row, the title bar action, the picker to docs, and its answer back. */
    static void pasteIntoDocs(SybedorTabActivity tab, FileBrowserFragment f, String name, int action,
            String newFolder) {
        // The position comes from the cursor's names and is passed as both position and id.
        int position = BrowseTest.names(f).indexOf(name);
        f.onItemLongClick(f.listView, null, position, position);
        more(tab, "files", action);
        Intent started = shadowOf(tab).peekNextStartedActivity();
        Activity picker = follow(tab);
        pick(picker, "docs");
        if (newFolder != null) {
            // A folder is made inside docs first; the paste still lands in docs, so the picker
            // keeps docs as the destination after creating the folder.
            click(picker, 3111);
            answer(R.id.new_folder_name, newFolder, DialogInterface.BUTTON_POSITIVE);
            waitFor(() -> cloudNames("/docs").contains(newFolder));
        }
        // Confirm may still be off while docs loads, so the test waits for it before clicking.
        waitFor(() -> picker.findViewById(R.id.button_confirm).isEnabled());
        click(picker, R.id.button_confirm);
        assertTrue(picker.isFinishing());
        // Robolectric does not return results by itself, so the picker's code and intent are
        // delivered to the tab against the intent peeked earlier.
        shadowOf(tab).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void copyMovePickerFolderAndSharedFile() throws Exception {
        cloudFile("/a.txt", "A");
        cloudFile("/b.txt", "B");
        cloudFile("/docs", null);
        SybedorTabActivity tab = signedIn();
        FileBrowserFragment f = files(tab);
        waitFor(() -> BrowseTest.names(f).contains("b.txt"));

        pasteIntoDocs(tab, f, "a.txt", 3000, "made");
        waitFor(() -> cloudNames("/docs").contains("a.txt") && !f.operating); // the progress dialog closes
        // After action 3000 the source is still at the root, so the file was copied.
        assertTrue(cloudNames("/").contains("a.txt"));
        pasteIntoDocs(tab, f, "b.txt", 3107, null);
        // After action 3107 b.txt is gone from the root, so the file was moved.
        waitFor(() -> cloudNames("/docs").contains("b.txt") && !cloudNames("/").contains("b.txt"));

        File shared = File.createTempFile("shared", ".txt");
        Files.write(shared.toPath(), "from another app".getBytes("UTF-8"));
        Activity picker = launch(FileBrowserDialogActivity.class, new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
        pick(picker, "docs");
        click(picker, R.id.button_confirm);
        assertEquals(picker.getString(R.string.message_add_task_success), waitToast());
        waitFor(() -> queued().contains("/docs")); // in the transfer queue, then on the server
        // The server's copy keeps the temporary file's own name.
        waitFor(() -> new File(CloudScreens.data, "1/docs/" + shared.getName()).isFile());

        // a content link that no file backs is refused
        picker = launch(FileBrowserDialogActivity.class, new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://no.such.provider/1")));
        pick(picker, "docs");
        click(picker, R.id.button_confirm);
        assertEquals(picker.getString(R.string.upload_file_path_illegal), lastToast());
    }

    /**
     * Polls until some toast has been shown and returns the latest one. Any earlier toast
     * satisfies the wait at once.
     */
    static String waitToast() {
        waitFor(() -> lastToast() != null);
        return lastToast();
    }
}
