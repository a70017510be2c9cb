/*
 * Robolectric tests for the transfers tab of SybedorTabActivity, using the CloudScreens helpers.
 * setUp reports external storage as mounted and the active network as mobile data, and tearDown
 * stops what setUp started. The long test walks one flow in order: it opens the upload panel,
 * checks the file browser intents, and takes two photos through takePhoto, which plays the camera
 * app. It then deletes one task, uploads the other, and filters and clears the finished list.
 * taskStatsAndLimit checks TransLoader alone by feeding it a MatrixCursor.
 */
package cn.sybedor.android.transport;

import static cn.sybedor.android.CloudScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.norvavio.livespace.R;
import cn.sybedor.android.CloudScreens;
import cn.sybedor.android.camera.CameraActivity;
import cn.sybedor.android.filebrowser.activity.LocalFileBrowserActivity;
import cn.sybedor.android.fragment.SybedorTabActivity;
import cn.sybedor.android.utils.StorageUtils;

/** The transfers tab, its upload panel and the camera. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {

    @Before
    public void setUp() throws Exception {
        CloudScreens.start();
        // Code that checks Environment.getExternalStorageState sees mounted storage, so the camera
        // folder under StorageUtils.getStorageDir can be written in takePhoto.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the phone is on mobile data
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are detailed state, network type, subtype 0, available true and state. The
        // network being TYPE_MOBILE rather than wifi is what makes the uploads later wait for
        // wifi.
        shadowOf(net).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        CloudScreens.stop();
    }

    /** Takes a photo through the camera entry of the upload panel; the camera app is the test. */
    static void takePhoto(SybedorTabActivity tab, TransportFragment transfers) throws Exception {
        transfers.findView(R.id.popup_select_upload_take_photo).performClick();
        // The assertion below requires the activity reached from the tap to be CameraActivity.
        Activity camera = follow(tab);
        assertTrue(camera instanceof CameraActivity);
        // CameraActivity asks for an image capture with a result. No camera app runs under
        // Robolectric, so the test reads that intent and answers it itself.
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera app writes the photo where the uri points: the app's camera folder
        File photo = new File(new File(StorageUtils.getStorageDir(camera), "camera"), output.getLastPathSegment());
        // 2048 zero bytes, so that a real, non-empty file sits at the name the uri gives before
        // the result arrives.
        Files.write(photo.toPath(), new byte[2048]);
        // The result carries no data intent, so the activity must find the photo through the
        // EXTRA_OUTPUT uri it chose itself.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(camera.isFinishing());
    }

    @Test
    public void transfersShowTasksWhichArePausedResumedAndRemoved() throws Exception {
        SybedorTabActivity tab = signedIn();
        // The same "transport" tag finds both the tab button and, below, the fragment it shows.
        View tabButton = tab.findViewById(R.id.tab_bar).findViewWithTag("transport");
        tabButton.performClick();
        TransportFragment transfers = (TransportFragment) tab.getSupportFragmentManager().findFragmentByTag("transport");

        // tapped again, the tab opens the upload panel
        View panel = transfers.findView(R.id.upload_select_type);
        assertEquals(View.GONE, panel.getVisibility());
        tabButton.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        transfers.findView(R.id.popup_select_upload_photo).performClick();
        // Each getNextStartedActivity call takes one intent off the queue, so the files check
        // below sees only the intent from its own click.
        Intent browser = shadowOf(tab).getNextStartedActivity();
        assertEquals(LocalFileBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(1000, browser.getIntExtra("select_type", 0));
        assertEquals("/[Pictures]/[MobilePhoto]", browser.getStringExtra("upload_path"));
        transfers.findView(R.id.popup_select_upload_files).performClick();
        assertEquals(1002, shadowOf(tab).getNextStartedActivity().getIntExtra("select_type", 0));

        // two photos: on mobile data they wait for wifi
        takePhoto(tab, transfers);
        // Waiting more than a second gives the second photo a different name, so it does not
        // overwrite the first and two tasks are listed.
        Thread.sleep(1100); // the photos are named by the second
        takePhoto(tab, transfers);
        ListView running = (ListView) transfers.findView(R.id.tab_transing_list);
        // once both wait for wifi, the menu offers resume all and no pause all
        waitFor(() -> {
            View offered = moreMenu(tab, "transport");
            // The popup is dismissed on every poll, so each round reads the menu freshly opened by
            // moreMenu, not one left over.
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
            return running.getChildCount() == 2 && withText(offered, "Resume all") != null
                    && withText(offered, "Pause all") == null;
        });

        // a row's menu deletes its task
        running.getChildAt(0).findViewById(R.id.trans_item_menu).performClick();
        // The row's menu is the most recent popup the application has shown.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(withText(menu.getContentView(), "Move to top"));
        withText(menu.getContentView(), "Delete").performClick();
        // getCount reads the adapter, so this waits until the deleted task is gone from the data,
        // not just from the drawn rows.
        waitFor(() -> running.getCount() == 1);

        // a tap lets the waiting one use mobile data: it is uploaded and listed as finished
        running.performItemClick(running.getChildAt(0), 0, 0);
        // Zero running tasks means the remaining photo left this list, which happens once it has
        // been uploaded.
        waitFor(() -> running.getCount() == 0);
        transfers.findView(R.id.tv_finished).performClick();
        assertTrue(transfers.findView(R.id.tv_finished).isSelected());
        ListView finished = (ListView) transfers.findView(R.id.tab_trans_list);
        waitFor(() -> finished.getCount() == 1);

        // the filters
        more(tab, "transport", 3502); // downloads only
        // The single finished item is an upload, so the downloads-only filter hides it and the all
        // filter shows it again.
        waitFor(() -> finished.getCount() == 0);
        more(tab, "transport", 3503); // all
        waitFor(() -> finished.getCount() == 1);

        // remove all, after confirming
        more(tab, "transport", 3108);
        // The remove-all item opens a confirmation, which must be the latest dialog shown.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Remove every finished transfer from the list?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> finished.getCount() == 0);
    }

    /** The counts behind the bulk menu: a wait for wifi makes a task resumable, not pausable. */
    @Test
    public void taskStatsAndLimit() {
        MatrixCursor rows = new MatrixCursor(new String[] {"state", "wait_type"});
        // Each pair is a state and a wait_type, one row per task.
        for (int[] row : new int[][] {{4001, 0}, {4000, 5000}, {4000, 5004}, {4002, 0}, {4004, 0}, {4003, 0}})
            rows.addRow(new Object[] {row[0], row[1]});
        TransLoader loader = new TransLoader(RuntimeEnvironment.getApplication(), Uri.EMPTY, null, null, null, "level");
        // The expected counts 1, 2, 1, 1 and 1 add up to six, one for each of the six rows.
        TaskStats stats = (TaskStats) loader.computeStats(rows);
        assertEquals("1 2 1 1 1", stats.runningCount + " " + stats.waitingCount + " " + stats.netWaitingCount
                + " " + stats.pausedCount + " " + stats.failedCount);
        // Position -1 is before the first row, so computeStats leaves the cursor where a caller
        // can iterate it again from the start.
        assertEquals(-1, rows.getPosition());
        loader.setLimit(1000);
        // setLimit appends a LIMIT clause to the sort order passed to the constructor: "level"
        // becomes "level LIMIT 1000".
        assertEquals("level LIMIT 1000", loader.getSortOrder());
    }
}
