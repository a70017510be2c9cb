/*
 * Checks the rules behind the browsing jobs rather than a whole user flow. The move picker must
 * refuse a destination that is the selection's own parent or lies inside it. A cancelled picker
 * must leave the fragment not operating, and a long press plus a tap builds a two-file batch that
 * one confirmed delete removes. FileCategoryResolver maps extensions to categories and filters a
 * directory tree. A share started before signing in must pass through the login screen before the
 * picker can be used.
 */
package cn.sybedor.android.fragment;

import static cn.sybedor.android.CloudScreens.*;
import static cn.sybedor.android.fragment.BrowseTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.norvavio.livespace.R;
import cn.sybedor.android.CloudScreens;
import cn.sybedor.android.filebrowser.FileCategory;
import cn.sybedor.android.filebrowser.FileCategoryResolver;
import cn.sybedor.android.filebrowser.SelectionHolder;
import cn.sybedor.android.filebrowser.activity.FileBrowserDialogActivity;

/** The rules the browsing jobs rest on: where a paste may go, batches, a cancelled picker, categories. */
@RunWith(RobolectricTestRunner.class)
public class BrowserRulesTest {

    @Before
    public void setUp() throws Exception {
        CloudScreens.start();
    }

    @After
    public void tearDown() {
        CloudScreens.stop();
    }

    @Test
    public void pasteNotIntoItsOwnFolderNorInsideItself() throws Exception {
        cloudFile("/docs/sub", null);
        cloudFile("/other", null);
        signedIn();
        // The picker reads the pending selection from the SelectionHolder singleton, so the
        // selection must be set before launch.
        SelectionHolder.getInstance().setSelection(new ArrayList<>(Arrays.asList("/docs")), true);
        Activity picker = launch(FileBrowserDialogActivity.class, new Intent("move"));
        pick(picker, "other");
        // other is neither /docs nor below it, so confirm becomes enabled.
        waitFor(() -> picker.findViewById(R.id.button_confirm).isEnabled());
        picker.onBackPressed();
        waitFor(() -> !picker.findViewById(R.id.button_confirm).isEnabled()); // "/", where docs is
        // Inside /docs itself and then inside /docs/sub, which are both within the moved folder,
        // confirm must stay disabled.
        pick(picker, "docs");
        waitFor(() -> !picker.findViewById(R.id.button_confirm).isEnabled());
        pick(picker, "sub");
        waitFor(() -> !picker.findViewById(R.id.button_confirm).isEnabled());
    }

    @Test
    public void batchDeleteAndACancelledPicker() throws Exception {
        cloudFile("/a.txt", "a");
        cloudFile("/b.txt", "b");
        cloudFile("/c.txt", "c");
        SybedorTabActivity tab = signedIn();
        FileBrowserFragment f = files(tab);
        waitFor(() -> names(f).contains("c.txt"));

        // A long press starts selection mode with a.txt selected.
        f.onItemLongClick(f.listView, null, names(f).indexOf("a.txt"), 0);
        more(tab, "files", 3000);
        Intent started = shadowOf(tab).peekNextStartedActivity();
        Activity picker = follow(tab);
        click(picker, R.id.button_cancel);
        // The cancelled picker's code and intent are handed to the tab by hand, against the intent
        // peeked before follow.
        shadowOf(tab).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // operating is false, so the cancel ended the job instead of leaving it pending.
        assertFalse(f.operating);

        // A new long press selects a.txt again. Tapping b.txt in selection mode adds it instead of
        // opening it, so the title shows selected_files_size with 2.
        f.onItemLongClick(f.listView, null, names(f).indexOf("a.txt"), 0);
        tap(f.listView, names(f).indexOf("b.txt"));
        assertEquals(tab.getString(R.string.selected_files_size, 2), f.getTitleBar().getTitle().toString());
        more(tab, "files", 3001);
        // Confirms the delete dialog with its positive button; no field is filled.
        answer(0, null, DialogInterface.BUTTON_POSITIVE);
        // The job is done once both files are gone from the server and operating is off; c.txt was
        // never selected and must remain.
        waitFor(() -> !cloudNames("/").contains("a.txt") && !cloudNames("/").contains("b.txt") && !f.operating);
        assertTrue(cloudNames("/").contains("c.txt"));
    }

    @Test
    public void categoriesByExtension() throws Exception {
        // Matching ignores case (JPG) and the directory part, and a name without an extension
        // falls to All.
        assertEquals(FileCategory.Picture, FileCategoryResolver.resolve("/a/b.JPG"));
        assertEquals(FileCategory.Music, FileCategoryResolver.resolve("song.mp3"));
        assertEquals(FileCategory.Apk, FileCategoryResolver.resolve("app.apk"));
        assertEquals(FileCategory.Doc, FileCategoryResolver.resolve("r.pdf"));
        assertEquals(FileCategory.All, FileCategoryResolver.resolve("README"));
        // Icons are looked up by the bare extension, without a dot.
        assertEquals(R.drawable.icon_file_music, cn.sybedor.android.filebrowser.FileIcons.getIconResource("aac"));
        File root = java.nio.file.Files.createTempDirectory("sd").toFile();
        new File(root, "x/y").mkdirs();
        new File(root, "x/y/deep.doc").createNewFile();
        new File(root, "top.txt").createNewFile();
        new File(root, "photo.png").createNewFile();
        // With File::exists as the filter, the resolver walks root recursively: deep.doc two
        // levels down and top.txt both count as Doc, and photo.png does not.
        ArrayList<File> docs = new FileCategoryResolver(null).loadFiles(FileCategory.Doc, File::exists, null, root);
        assertEquals(2, docs.size());
        assertFalse(docs.contains(new File(root, "photo.png")));
    }

    @Test
    public void aFileSharedBeforeSigningInAsksForTheSignIn() throws Exception {
        cloudFile("/docs", null);
        // No signedIn call here, so the picker first starts the login with the send_file_login
        // action.
        Activity picker = launch(FileBrowserDialogActivity.class, new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(File.createTempFile("shared", ".txt"))));
        waitFor(() -> shadowOf(picker).peekNextStartedActivity() != null);
        Intent started = shadowOf(picker).peekNextStartedActivity();
        assertEquals("send_file_login", started.getAction());
        Activity login = follow(picker);
        type(login, R.id.login_username, "alice");
        type(login, R.id.login_password, "alice-pass");
        click(login, R.id.login_button);
        waitFor(login::isFinishing);
        // The login's result code comes back with no intent, and after that the picker can list
        // the cloud and docs can be picked.
        shadowOf(picker).receiveResult(started, shadowOf(login).getResultCode(), null);
        pick(picker, "docs");
    }
}
