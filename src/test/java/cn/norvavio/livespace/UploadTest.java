/*
 * Tests the upload queue tab against the server: a file chosen through the app chooser, one sent
 * by another app, and one queued by onUploadOneFile while offline. Uploaded copies land in the
 * user's Uploads folder on the server. A row's label reads Delete once its upload is done and
 * Cancel while it waits, and either removes the row. The last test checks that the app's own
 * files, and content links that no media-store row backs, leave the uploader empty.
 */
package cn.norvavio.livespace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The upload queue tab: choose a file, watch it go up, remove it; a file shared from another app is uploaded. */
public class UploadTest extends ScreenTest {

	/**
	 * Builds a new row view on each call, so every read shows the adapter's current state.
	 */
	private static View row(FileUploadController queue, int position) {
		ListView list = queue.getListView();
		return list.getAdapter().getView(position, null, list);
	}

	private static String label(FileUploadController queue, int position) {
		return ((TextView) row(queue, position).findViewById(R.id.iconDeleteLable)).getText().toString();
	}

	@Test
	public void chooseAFileWithTheGallerySeeItUploadedThenRemoveIt() throws Exception {
		// A launcher entry whose package is FileUploadController.MEDIA, so the chooser lists
		// exactly this one app.
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.applicationInfo = new ApplicationInfo();
		gallery.activityInfo.packageName = gallery.activityInfo.applicationInfo.packageName = FileUploadController.MEDIA;
		gallery.activityInfo.name = "Gallery";
		gallery.activityInfo.nonLocalizedLabel = "Gallery";
		shadowOf(switcher.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), gallery);
		File photo = put("camera/photo.png", "picture bytes");
		TabController tab = logIn("alice", "alice-pw", false);
		settingsPopup(tab).findViewById(R.id.file_upload).performClick();
		waitFor("upload tab", () -> tab.getCurrentActivity() instanceof FileUploadController);
		FileUploadController queue = tabActivity(tab);

		queue.findViewById(R.id.upload_file).performClick();
		ListView apps = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.applauncher_list);
		assertEquals(1, apps.getAdapter().getCount());
		apps.performItemClick(null, 0, 0);
		// The pick is recorded on the tab, since the queue runs inside it.
		Intent pick = shadowOf(tab).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.Images.Media.INTERNAL_CONTENT_URI, pick.getData());
		// The result goes straight to the queue with request code 1, carrying a file URI rather
		// than a media-store one.
		shadowOf(queue).callOnActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertEquals("photo.png", ((TextView) row(queue, 0).findViewById(R.id.filename_text)).getText().toString());
		waitFor("upload", () -> new File(data, "alice/Uploads/photo.png").isFile());
		waitFor("done", () -> "Delete".equals(label(queue, 0)));
		ProgressBar progress = row(queue, 0).findViewById(R.id.uploadprogress);
		// A finished upload leaves the bar full.
		assertEquals(progress.getMax(), progress.getProgress());

		row(queue, 0).findViewById(R.id.iconDelete).performClick();
		assertEquals(0, queue.getListView().getAdapter().getCount());
	}

	@Test
	public void aFileSharedFromAnotherAppIsUploaded() throws Exception {
		logIn("alice", "alice-pw", false).finish();
		File file = put("outside/notes.txt", "shared text");
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
		// Both intents must resolve to TabController through the manifest's filters.
		for (Intent i : new Intent[] { send, view })
			assertEquals(TabController.class.getName(), switcher.getPackageManager().resolveActivity(i, 0).activityInfo.name);
		TabController tab = launch(TabController.class, send);
		waitFor("upload tab", () -> tab.getCurrentActivity() instanceof FileUploadController);
		waitFor("upload", () -> new File(data, "alice/Uploads/notes.txt").isFile());
	}

	@Test
	public void offlineTheFileWaitsAndCanBeCancelled() throws Exception {
		TabController tab = logIn("alice", "alice-pw", false);
		// Offline first, so the queued file cannot go up and its row offers Cancel.
		settingsPopup(tab).findViewById(R.id.offline).performClick();
		tab.onUploadOneFile(Uri.fromFile(put("outside/later.txt", "later")));
		waitFor("upload tab", () -> tab.getCurrentActivity() instanceof FileUploadController);
		FileUploadController queue = tabActivity(tab);
		assertEquals("Cancel", label(queue, 0));
		row(queue, 0).findViewById(R.id.iconDelete).performClick();
		assertEquals(0, queue.getListView().getAdapter().getCount());
	}

	@Test
	public void aFileOfTheAppsOwnIsNotUploaded() throws Exception {
		logIn("alice", "alice-pw", false).finish();
		// A file in the app's own files folder.
		File own = new File(switcher.getFilesDir(), "fsconfig");
		launch(TabController.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(own)));
		// nor a content link that no media-store row backs
		launch(TabController.class, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://no.such.provider/1")));
		// Neither launch added anything to the uploader.
		assertEquals(0, switcher.fileSystem.uploader.getAll().size());
	}
}
