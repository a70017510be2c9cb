/*
 * Robolectric tests run the local file browser screen in its upload, download and backup modes.
 * Before each test, setUp writes two pictures into DCIM and one text file at the root of the
 * shadowed external storage, and tearDown stops CloudScreens afterwards. The tests use
 * CloudScreens helpers to click, follow started activities, answer dialogs and wait on background
 * work. The upload test starts from the signed-in tab screen, checks one picture, picks a cloud
 * folder and waits for only that picture to reach the server data folder. The other test covers
 * making a new local folder in download mode and choosing a folder in backup mode.
 */
package cn.sybedor.android.filebrowser.activity;

import static cn.sybedor.android.CloudScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import cn.norvavio.livespace.R;
import cn.sybedor.android.CloudScreens;
import cn.sybedor.android.fragment.SybedorTabActivity;

/**
 * Upload from the phone through the local browser (a category, selection, the cloud
 * folder, the transfer queue; a new local folder). Choose a backup folder.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalBrowserTest {
    /**
     * Root of the shadowed external storage, set in setUp; the second test compares its path
     * results against it.
     */
    File sd;

    @Before
    public void setUp() throws Exception {
        CloudScreens.start();
        // Storage is marked mounted before its directory is read or written, so code that checks
        // the storage state sees it as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sd = Environment.getExternalStorageDirectory();
        new File(sd, "DCIM").mkdirs();
        // DCIM holds exactly two jpg files, which is the count the upload test waits for in the
        // picture category; notes.txt sits outside DCIM with another extension.
        Files.write(new File(sd, "DCIM/a.jpg").toPath(), new byte[]{1});
        Files.write(new File(sd, "DCIM/b.jpg").toPath(), new byte[]{2});
        Files.write(new File(sd, "notes.txt").toPath(), new byte[]{3});
    }

    @After
    public void tearDown() {
        CloudScreens.stop();
    }

    /**
     * Finds the row whose File name equals name and clicks the checkbox in a row view built fresh
     * by the adapter; the test fails if no row matches.
     */
    static void check(LocalFileBrowserActivity local, String name) {
        ListView list = (ListView) local.findViewById(R.id.file_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.file_checkbox).performClick();
                return;
            }
        }
        fail(name + " not listed");
    }

    @Test
    public void uploadFromThePhone() throws Exception {
        // /docs is set up on the cloud side before sign-in, so the folder picker can list "docs"
        // later.
        cloudFile("/docs", null);
        SybedorTabActivity tab = signedIn();
        click(tab, 3011);
        // The browser is built from the intent the tab screen actually started, so it receives the
        // same extras as real navigation.
        ActivityController<LocalFileBrowserActivity> screen = Robolectric.buildActivity(
                LocalFileBrowserActivity.class, shadowOf(tab).getNextStartedActivity()).setup();
        LocalFileBrowserActivity local = screen.get();
        click(local, R.id.category_picture);
        ListView list = (ListView) local.findViewById(R.id.file_list);
        // The category list fills in the background, so the test waits until both DCIM pictures
        // are listed before asserting.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertFalse(local.findViewById(R.id.execute_upload).isEnabled()); // nothing selected yet

        click(local, 3009); // select all
        // With both pictures selected, the title shows the selected count, here 2; after
        // select-none it returns to the plain upload title.
        assertEquals(local.getString(R.string.selected_files_size, 2), local.getTitle().toString());
        click(local, 3009); // and none
        assertEquals(local.getString(R.string.title_upload), local.getTitle().toString());
        check(local, "a.jpg");
        assertTrue(local.findViewById(R.id.execute_upload).isEnabled());

        click(local, R.id.upload_to); // the cloud folder, then the upload starts
        // The intent is peeked, not consumed, so follow can still open the picker and the result
        // is later returned against this same intent.
        Intent started = shadowOf(local).peekNextStartedActivity();
        Activity picker = follow(local);
        pick(picker, "docs");
        click(picker, R.id.button_confirm);
        // Delivers the picker's result to the browser as the platform would, after which the
        // browser finishes itself.
        shadowOf(local).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(local.isFinishing());
        waitFor(() -> queued().contains("/docs")); // in the transfer queue, then on the server
        waitFor(() -> new File(CloudScreens.data, "1/docs/a.jpg").isFile());
        // Only a.jpg was checked, so b.jpg must not appear in the server folder.
        assertFalse(new File(CloudScreens.data, "1/docs/b.jpg").exists());

        // the thread that loaded the pictures' thumbnails ends with the screen
        BooleanSupplier iconThread = () -> Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("FileIconLoader"));
        // Checking that the thread is alive before destroy means the later wait proves that
        // destroy ended it.
        assertTrue(iconThread.getAsBoolean());
        screen.destroy();
        waitFor(() -> !iconThread.getAsBoolean());
    }

    @Test
    public void newLocalFolderAndBackupFolder() {
        LocalFileBrowserActivity download = launch(LocalFileBrowserActivity.class,
                new Intent(ActionType.ACTION_DOWNLOAD.toString()));
        assertEquals(download.getString(R.string.create_new_folder),
                ((TextView) download.findViewById(R.id.localfilebrowser_newfile)).getText().toString());
        click(download, R.id.localfilebrowser_newfile);
        // A name of a single space is refused with a toast.
        answer(R.id.new_folder_name, " ", DialogInterface.BUTTON_POSITIVE);
        assertEquals(download.getString(R.string.unavailable_new_folder_name), lastToast());
        click(download, R.id.localfilebrowser_newfile);
        answer(R.id.new_folder_name, "fresh", DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(sd, "fresh").isDirectory());
        // After the folder is created, the download path label shows the new folder's full path.
        assertEquals(new File(sd, "fresh").getPath(), ((TextView) download.findViewById(R.id.textview_download_path)).getText().toString());

        LocalFileBrowserActivity backup = launch(LocalFileBrowserActivity.class,
                new Intent(ActionType.ACTION_BACKUP.toString()));
        // Confirming with nothing checked only shows a toast; after DCIM is checked, the result is
        // RESULT_OK with DCIM's path as the single entry in backup_dir_paths.
        click(backup, R.id.button_backup_confirm);
        assertEquals(backup.getString(R.string.backup_folder_no_selected), lastToast());
        check(backup, "DCIM");
        click(backup, R.id.button_backup_confirm);
        assertEquals(Activity.RESULT_OK, shadowOf(backup).getResultCode());
        assertArrayEquals(new String[]{new File(sd, "DCIM").getPath()},
                shadowOf(backup).getResultIntent().getStringArrayExtra("backup_dir_paths"));
    }
}
