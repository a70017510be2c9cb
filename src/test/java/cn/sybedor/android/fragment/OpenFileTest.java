/*
 * Opens cloud files from the files tab and checks each path to a viewer. A plain text file is
 * downloaded after a confirm and handed out as an ACTION_VIEW intent whose data is the local copy.
 * A .doc opened through the row menu shows in ViewDocumentActivity, which loads an html page into
 * its WebView. A picture opens ImageViewActivity over both pictures, where the test swipes, zooms
 * by double tap, downloads, shares a link and deletes. scale reads the zoom from the image matrix.
 */
package cn.sybedor.android.fragment;

import static cn.sybedor.android.CloudScreens.*;
import static cn.sybedor.android.fragment.BrowseTest.*;
import static cn.sybedor.android.fragment.FileOperationsTest.menu;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.norvavio.livespace.R;
import cn.sybedor.android.CloudScreens;
import cn.sybedor.android.document.ViewDocumentActivity;
import cn.sybedor.android.gallery.FlipGallery;
import cn.sybedor.android.gallery.ImageViewActivity;

/**
 * Open a file (downloaded, then handed to a viewer), a document in ViewDocumentActivity,
 * a picture in ImageViewActivity (swipe, zoom, download, share a link, delete).
 */
@RunWith(RobolectricTestRunner.class)
public class OpenFileTest {

    @Before
    public void setUp() throws Exception {
        CloudScreens.start();
    }

    @After
    public void tearDown() {
        CloudScreens.stop();
    }

    /**
     * Returns the horizontal scale factor of the ImageView's matrix; the test only compares it for
     * a change, never with an exact value.
     */
    static float scale(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void fileDocumentAndPictures() throws Exception {
        cloudFile("/notes.txt", "some notes");
        cloudFile("/report.doc", "a report");
        cloudPicture("/one.png", 0xff0000);
        cloudPicture("/two.png", 0x00ff00);
        SybedorTabActivity tab = signedIn();
        FileBrowserFragment f = files(tab);
        waitFor(() -> names(f).contains("two.png"));

        tap(f.listView, names(f).indexOf("notes.txt"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        answer(0, null, DialogInterface.BUTTON_POSITIVE); // download and open
        Intent view = started(Intent.ACTION_VIEW);
        // The viewed file holds the cloud content, so the download had finished before the intent
        // was sent.
        assertEquals("some notes", new String(java.nio.file.Files.readAllBytes(new java.io.File(view.getData().getPath()).toPath()), "UTF-8"));

        menu(f, "report.doc", R.string.open_by_sybedor);
        Activity document = follow(tab);
        assertTrue(document instanceof ViewDocumentActivity);
        WebView web = (WebView) document.findViewById(R.id.document_view);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The document is shown from an html file, not from the raw .doc.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith(".html"));

        tap(f.listView, names(f).indexOf("one.png"));
        ImageViewActivity viewer = (ImageViewActivity) follow(tab);
        FlipGallery gallery = (FlipGallery) viewer.findViewById(R.id.activity_imageview_gallery);
        TextView index = (TextView) viewer.findViewById(R.id.activity_imageview_index);
        // The index reads position/count, so 1/2 means one.png is first of the two pictures.
        waitFor(() -> index.getText().toString().equals("1/2"));
        long now = SystemClock.uptimeMillis();
        // A leftward fling from x 200 to 10 at velocity -2000 advances to the next picture, and
        // the index then reads 2/2.
        gallery.onFling(MotionEvent.obtain(now, now, 0, 200, 10, 0), MotionEvent.obtain(now, now, 1, 10, 10, 0), -2000, 0);
        waitFor(() -> index.getText().toString().equals("2/2"));
        ImageView image = (ImageView) gallery.getSelectedView().findViewById(R.id.adapter_slidegallery_scaleimageview);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        float before = scale(image);
        // Two taps 100 ms apart at the same point, each made of a down and an up 10 ms later.
        for (long at : new long[]{now + 1000, now + 1100}) { // a double tap zooms
            gallery.onTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 50, 50, 0));
            gallery.onTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, 50, 50, 0));
        }
        // The bitmap is awaited first, so the scale before the taps is taken from the loaded
        // image.
        waitFor(() -> scale(image) != before);

        click(viewer, R.id.imageview_download);
        waitFor(() -> viewer.getString(R.string.message_add_task_success).equals(lastToast()));
        waitFor(() -> viewer.findViewById(R.id.imageview_download).getVisibility() == View.GONE); // once downloaded
        click(viewer, R.id.imageview_share_image);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.file_share_link).performClick();
        Intent link = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        // The link text names the picture on screen, two.png after the swipe.
        assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).contains("two.png"));
        click(viewer, R.id.imageview_delete);
        // Flushes the main looper so the delete confirmation dialog exists before it is answered.
        shadowOf(Looper.getMainLooper()).idle();
        answer(0, null, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> viewer.getString(R.string.message_delete_end).equals(lastToast()));
        assertFalse(cloudNames("/").contains("two.png"));
        // After the delete the gallery holds one picture.
        waitFor(() -> index.getText().toString().equals("1/1"));
    }
}
