/*
 * Runs the three share options from a row's menu on the files tab: a link sent through the
 * chooser, a folder shared to another user by name, and a file that is downloaded and then offered
 * to other apps.
 */
package cn.sybedor.android.fragment;

import static cn.sybedor.android.CloudScreens.*;
import static cn.sybedor.android.fragment.BrowseTest.*;
import static cn.sybedor.android.fragment.FileOperationsTest.menu;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.norvavio.livespace.R;
import cn.sybedor.android.CloudScreens;

/** Share a link, share to a user, send a file to another app. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Before
    public void setUp() throws Exception {
        CloudScreens.start();
    }

    @After
    public void tearDown() {
        CloudScreens.stop();
    }

    /**
     * Opens the row's share menu, clicks the option's view by id in the latest dialog, and idles
     * the main looper so the next step sees the effects.
     */
    static void shareOption(FileBrowserFragment f, String name, int option) {
        menu(f, name, R.string.file_option_share);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(option).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent offered through the system's chooser. */
    static Intent chosen(SybedorTabActivity tab) {
        // Unwraps the intent carried inside the latest ACTION_CHOOSER intent.
        return started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void linkUserAndOtherApp() throws Exception {
        cloudFile("/a.txt", "A");
        cloudFile("/team", null);
        SybedorTabActivity tab = signedIn();
        FileBrowserFragment f = files(tab);
        waitFor(() -> names(f).contains("team"));

        shareOption(f, "a.txt", R.id.file_share_link);
        // The shared text holds a link to the test server on the loopback address.
        assertTrue(chosen(tab).getStringExtra(Intent.EXTRA_TEXT).contains(": http://127.0.0.1"));

        shareOption(f, "team", R.id.file_share_to_others);
        // The recipient's user name goes into the new_folder_name field of the share dialog.
        answer(R.id.new_folder_name, "bob", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> tab.getString(R.string.share_succeed).equals(lastToast()));

        shareOption(f, "a.txt", R.id.file_share_to_others); // downloaded, then offered to the apps
        android.net.Uri stream = chosen(tab).getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream points to a local file that holds the cloud content A.
        assertEquals("A", new String(java.nio.file.Files.readAllBytes(new java.io.File(stream.getPath()).toPath()), "UTF-8"));
    }
}
