/*
 * Exercises the gallery tab and its per-folder image screen against the backend that CloudScreens
 * starts for each test. Files are seeded with cloudFile and the user is signed in. The tests wait
 * until the provider's sync holds the folder before they open the gallery tab, which lists picture
 * folders with their image counts. Tapping a folder opens GalleryItemActivity, where refresh
 * starts a service intent, a tap opens the viewer, and select mode picks images and deletes them
 * after a confirmation dialog. The helpers build rows straight from the adapters, so they work
 * whether or not a grid has laid out its children.
 */
package cn.sybedor.android.gallery;

import static cn.sybedor.android.CloudScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.norvavio.livespace.R;
import cn.sybedor.android.CloudScreens;
import cn.sybedor.android.fragment.SybedorTabActivity;
import cn.sybedor.android.provider.FileRequest;
import cn.sybedor.android.provider.FileType;
import cn.sybedor.android.provider.NotifyMode;

/** Photo folders, a folder's images, select and delete, refresh, viewer. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /** Text of an image's size: the gallery counts images of 100 KB and more. */
    static final String PHOTO = new String(new char[110 * 1024]).replace('\0', 'x');

    @Before
    public void setUp() throws Exception {
        CloudScreens.start();
    }

    @After
    public void tearDown() {
        CloudScreens.stop();
    }

    /**
     * The row is built by the adapter and then clicked, and it is returned so a test can inspect
     * that same row after the click.
     */
    static View tap(AbsListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        return row;
    }

    /**
     * The cast is unchecked, so id must name a TextView inside root.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The folders the grid shows, each name with its count. */
    static List<String> shown(GridView folders) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < folders.getCount(); i++) {
            View row = folders.getAdapter().getView(i, null, folders);
            // Name and count are joined with no separator, giving entries such as "Album(2)" that
            // the tests compare directly.
            shown.add(text(row, R.id.textView_name) + text(row, R.id.textView_number));
        }
        return shown;
    }

    /** The names the provider holds in the folder. */
    static List<String> names(String path) {
        List<String> names = new ArrayList<>();
        // Depth 1 to 1 lists only the direct children of path. The "name" column must exist or the
        // call throws, and try-with-resources closes the cursor.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                FileRequest.buildUriWithExt(path, 1, 1, FileType.ALL, -1, null, NotifyMode.NOT_DO, false),
                null, null, null, null)) {
            while (c.moveToNext()) names.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        return names;
    }

    @Test
    public void galleryFoldersOpenTheirImagesWhichAreSelectedAndDeleted() throws Exception {
        cloudFile("/Album", null);
        cloudFile("/Album/a.png", PHOTO);
        cloudFile("/Album/b.png", PHOTO);
        // tiny.png is below the 100 KB threshold, so the grid shows "(2)" for Album while the
        // provider holds three names.
        cloudFile("/Album/tiny.png", "small");
        SybedorTabActivity tab = signedIn();
        waitFor(() -> names("/Album").size() == 3); // the sign-in's sync has the folder
        tab.findViewById(R.id.tab_bar).findViewWithTag("gallery").performClick();
        GalleryFragment gallery = (GalleryFragment) tab.getSupportFragmentManager().findFragmentByTag("gallery");
        assertEquals(tab.getString(R.string.gd_refresh), text(gallery.getView(), R.id.gallery_actionbar_refresh));
        GridView folders = (GridView) gallery.findView(R.id.gridview_gallery);
        // A one-element array because the lambda cannot assign a local; it receives the index of
        // the Album row once that row shows a count of two.
        int[] album = {-1};
        waitFor(() -> {
            for (int i = 0; i < folders.getCount(); i++) {
                View row = folders.getAdapter().getView(i, null, folders);
                if (text(row, R.id.textView_name).equals("Album") && text(row, R.id.textView_number).equals("(2)"))
                    album[0] = i;
            }
            return album[0] >= 0;
        });
        // the tab's refresh lists the picture folders again, a new one with them
        cloudFile("/Trip/c.png", PHOTO);
        click(tab, R.id.gallery_actionbar_refresh);
        // The expected order is Album first, then Trip.
        waitFor(() -> shown(folders).equals(Arrays.asList("Album(2)", "Trip(1)")));

        // The index found before the refresh still points at Album, because the refreshed list has
        // Album first.
        tap(folders, album[0]);
        GalleryItemActivity images = (GalleryItemActivity) follow(tab);
        assertEquals("Album", images.getTitle().toString());
        GridView grid = (GridView) images.findViewById(R.id.gridview_gallery);
        waitFor(() -> grid.getCount() == 2);

        // refresh asks the service to fetch the folder's images again
        click(images, R.id.galleryitem_actionbar_refresh);
        // peekNextStartedService leaves the intent queued; the test checks its action, its refresh
        // query parameter and the folder path carried in its data URI.
        Intent refresh = shadowOf(images.getApplication()).peekNextStartedService();
        assertEquals("IFileInfoService.REFRESH", refresh.getAction());
        assertEquals("FORCE", refresh.getData().getQueryParameter("refresh"));
        assertEquals("/Album", FileRequest.getPathFromUri(refresh.getData()));

        // an image opens in the viewer
        tap(grid, 0);
        // getNextStartedActivity takes the intent off the queue, unlike the peek used for the
        // service.
        Intent viewer = shadowOf(images).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getStringExtra("path").startsWith("/Album/"));

        // select one, then all, and delete them after confirming
        click(images, R.id.galleryitem_actionbar_edit);
        assertEquals("Select files", images.getTitle().toString());
        // In select mode a tap toggles selection instead of opening the viewer.
        View row = tap(grid, 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.checkBox_selected).getVisibility());
        assertEquals("1 selected", images.getTitle().toString());
        click(images, R.id.galleryitem_actionbar_selectall);
        assertEquals("2 selected", images.getTitle().toString());
        click(images, R.id.galleryitem_actionbar_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete the 2 selected files?", shadowOf(confirm).getMessage().toString());
        // The toast waited on next is the sign that the deletion has finished before the provider
        // is queried.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "2 files deleted".equals(lastToast()));
        // tiny.png was never in the grid, so it was not selected and is the only file left.
        assertEquals("[tiny.png]", names("/Album").toString());
        // The title goes back to the folder name, which shows that select mode ended after the
        // delete.
        assertEquals("Album", images.getTitle().toString());
    }

    /** A folder opened while the tab's preview of its picture loads shows the picture once loaded. */
    @Test
    public void aFolderOpenedWhileItsPreviewLoadsGetsItsThumbnail() throws Exception {
        // 40,000 random RGB pixels come to about 120,000 bytes of data that PNG cannot shrink
        // much, so the file stays over 100 KB; the fixed seed gives the same image on every run.
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(200, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.util.Random noise = new java.util.Random(1); // over the gallery's 100 KB
        for (int i = 0; i < 200 * 200; i++) picture.setRGB(i % 200, i / 200, noise.nextInt());
        java.io.File file = java.io.File.createTempFile("photo", ".png");
        javax.imageio.ImageIO.write(picture, "png", file);
        // The picture is passed as a file, not as string content.
        cloudFile("/Album/a.png", null, file);
        SybedorTabActivity tab = signedIn();
        waitFor(() -> names("/Album").size() == 1);
        GridView grid;
        // Everything inside this block must work from data the sync already stored, because the
        // server answers nothing until the block ends.
        synchronized (server) { // the server answers no request meanwhile: the preview stays loading
            tab.findViewById(R.id.tab_bar).findViewWithTag("gallery").performClick();
            GalleryFragment gallery = (GalleryFragment) tab.getSupportFragmentManager().findFragmentByTag("gallery");
            GridView folders = (GridView) gallery.findView(R.id.gridview_gallery);
            waitFor(() -> shown(folders).equals(Arrays.asList("Album(1)")));
            tap(folders, 0);
            grid = (GridView) follow(tab).findViewById(R.id.gridview_gallery);
            // getChildCount rather than getCount: this waits until the cell is actually laid out,
            // so its thumbnail view exists before the server is released.
            waitFor(() -> grid.getChildCount() == 1);
        }
        ImageView cell = (ImageView) grid.getChildAt(0).findViewById(R.id.imageView_thumbnail);
        // Once the server answers again, the loaded preview must replace the default drawable in
        // that same cell.
        waitFor(() -> shadowOf(cell.getDrawable()).getCreatedFromResId() != R.drawable.gallery_default_image);
    }

    /** Delete with nothing selected only says so; back leaves select mode, then the screen. */
    @Test
    public void selectModeRules() {
        // Launched directly with extras and no sign-in; "/Empty" was never seeded, so no image can
        // be selected.
        GalleryItemActivity images = launch(GalleryItemActivity.class, new Intent()
                .putExtra("path", "/Empty").putExtra("name", "Empty"));
        click(images, R.id.galleryitem_actionbar_edit);
        click(images, R.id.galleryitem_actionbar_delete);
        assertEquals("Select the files to delete first", lastToast());
        // No confirmation dialog is shown when nothing is selected.
        assertNull(ShadowDialog.getLatestDialog());
        // The first back press only leaves select mode, which restores the folder title and the
        // edit button; the second one finishes the screen.
        images.onBackPressed();
        assertEquals("Empty", images.getTitle().toString());
        assertNotNull(images.findViewById(R.id.galleryitem_actionbar_edit));
        assertFalse(images.isFinishing());
        images.onBackPressed();
        assertTrue(images.isFinishing());
    }
}
