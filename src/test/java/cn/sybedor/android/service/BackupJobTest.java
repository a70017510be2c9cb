/*
 * Drives the backup service through a signed-in CloudHarness and checks the results on the server
 * with ApiClient2.getMetadata under /[MobileBackup]/Camera. setUp reports storage as mounted and
 * registers a test media provider under the "media" authority. It then creates a DCIM/Camera
 * folder holding one photo, enables backup for the account and that folder, and waits until the
 * photo arrives. The tests add photos through the test media provider, fire the backup alarm by
 * hand, rescan directly through KscBakService, change the only-Wi-Fi setting, and sign out and
 * back in. Progress comes from advancing the main looper clock while polling the server.
 */
package cn.sybedor.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import cn.sybedor.android.provider.FileDiff;
import cn.sybedor.android.provider.TransProvider;
import cn.sybedor.android.sdk.api.ApiClient2;
import cn.sybedor.android.service.aidl.BakInfo;
import cn.sybedor.android.service.aidl.IBackupService;
import cn.sybedor.android.service.aidl.ITransportService;
import cn.sybedor.android.service.impl.backup.KscBakService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * Backup: a folder enabled through the backup binder is scanned and its photos uploaded to the
 * backup folder, a new photo the media store tells of follows, and a removed folder is no longer
 * backed up. Schedule: the alarm runs the backup scheduler, which backs up what changed.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CloudHarness cloud;
	private ApiClient2 api;
	private IBackupService backup;
	private File camera;
	private BakInfo info;

	/** The media store's images: the paths a test adds. */
	public static class MediaStore extends ContentProvider {
		/**
		 * Static because Android creates the provider instance; the list is shared across tests
		 * and cleared in setUp.
		 */
		static final List<String> paths = new ArrayList<String>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "_data" });
			for (String path : paths)
				c.addRow(new Object[] { path });
			return c;
		}

		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		// External storage is reported as mounted before the harness starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// "media" is the authority that android.provider.MediaStore URIs use, so the service's
		// media queries and change notifications reach the class above.
		Robolectric.setupContentProvider(MediaStore.class, "media");
		// Cleared because the list is static and would otherwise keep the previous test's paths.
		MediaStore.paths.clear();
		cloud = new CloudHarness(tmp.newFolder());
		cloud.network(true);
		api = cloud.signInAndSync();
		camera = tmp.newFolder("DCIM", "Camera");
		CloudHarness.write(new File(camera, "first.jpg"), "first");
		backup = cloud.holder.getBackupService();
		backup.setEnabled("alice", true);
		info = new BakInfo();
		info.path = camera.getPath();
		info.name = "Camera";
		info.enabled = true;
		backup.insert("alice", info);
		// setUp returns only once first.jpg is on the server, so every test starts from a folder
		// already backed up.
		waitForBackup("first.jpg");
	}

	@After
	public void tearDown() throws Exception {
		cloud.close();
	}

	private boolean backedUp(String name) {
		try {
			// A size above zero means the file exists; errors such as a missing path count as not
			// backed up.
			return api.getMetadata("/[MobileBackup]/Camera/" + name, false, 0, -1, 1, null, null).size > 0;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** The diff worker waits a second (of the looper clock) before its pass. */
	private void waitForBackup(String name) throws Exception {
		CloudHarness.waitFor(() -> {
			// Each poll moves the looper clock 500 ms, so the worker's one-second delay has passed
			// after two polls.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return backedUp(name);
		});
	}

	private void newPhoto(String name) throws Exception {
		MediaStore.paths.add(CloudHarness.write(new File(camera, name), name).getPath());
		// The change notification on the images URI is the event the service observes.
		cloud.app.getContentResolver().notifyChange(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
	}

	@Test
	public void newPhotosOfAnEnabledFolderAreBackedUp() throws Exception {
		newPhoto("second.jpg");
		waitForBackup("second.jpg");

		backup.remove("alice", info);
		newPhoto("third.jpg");
		// After the folder is removed, neither 3 seconds of looper time nor 2 seconds of real time
		// may bring third.jpg to the server.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		Thread.sleep(2000);
		assertFalse(backedUp("third.jpg"));
	}

	@Test
	public void theAlarmRunsTheScheduledBackup() throws Exception {
		// Written without adding it to the media store, so only a scan of the folder can find it.
		CloudHarness.write(new File(camera, "unseen.jpg"), "made while nothing watched");
		// the first alarm only sets when the backup is due: a day later
		ShadowAlarmManager alarms = shadowOf((AlarmManager) cloud.app.getSystemService(Context.ALARM_SERVICE));
		fire(alarms);
		String due = "cn.sybedor.android.service.impl.backup.AutoBackupScheduler.NEXT_TIME";
		CloudHarness.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(cloud.app).getLong(due, -1) > 0);
		long next = PreferenceManager.getDefaultSharedPreferences(cloud.app).getLong(due, -1);
		// The due time must be one day ahead, 86,400,000 ms, within one minute.
		assertEquals(24 * 3600 * 1000L, next - System.currentTimeMillis(), 60000);
		assertFalse(backedUp("unseen.jpg"));

		// A due time of 0 lies in the past, so the next alarm runs the backup instead of only
		// rescheduling it.
		PreferenceManager.getDefaultSharedPreferences(cloud.app).edit().putLong(due, 0).commit();
		fire(alarms);
		waitForBackup("unseen.jpg");
	}

	private void fire(ShadowAlarmManager alarms) throws Exception {
		// The service sets its next alarm asynchronously, so the test waits for it before taking
		// it.
		CloudHarness.waitFor(() -> alarms.peekNextScheduledAlarm() != null);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		ShadowPendingIntent pending = shadowOf(alarm.operation);
		alarms.fireAlarm(alarm);
		// The alarm's saved intent is then given to the service through the controller as a start
		// command, with flags 0 and start id 2.
		cloud.controller.withIntent(pending.getSavedIntent()).startCommand(0, 2);
	}

	/**
	 * Counts the transfer rows with this file name.
	 */
	private int uploads(String name) {
		try (Cursor c = cloud.app.getContentResolver().query(TransProvider.getContentUri(), null, "name=?",
				new String[] { name }, null)) {
			return c.getCount();
		}
	}

	/** A scan again uploads what is new or changed since the last one, and nothing else. */
	@Test
	public void aRescanDiffsNewAndChangedFilesOnly() throws Exception {
		CloudHarness.write(new File(camera, "kept.jpg"), "kept");
		((KscBakService) cloud.service.getSubService("backup")).runBackup();
		waitForBackup("kept.jpg");
		int firstUploads = uploads("first.jpg");

		// New content plus a modification time 10 seconds later marks first.jpg as changed.
		File first = CloudHarness.write(new File(camera, "first.jpg"), "first, edited");
		first.setLastModified(first.lastModified() + 10000);
		CloudHarness.write(new File(camera, "added.jpg"), "added");
		// A dotted name with a pending prefix and a .tmp file are both files still being written,
		// and must be skipped.
		CloudHarness.write(new File(camera, ".pending-added.jpg"), "being written");
		CloudHarness.write(new File(camera, "part.tmp"), "being written");
		((KscBakService) cloud.service.getSubService("backup")).runBackup();
		waitForBackup("added.jpg");
		// The server size matching the edited file confirms that the new content was uploaded.
		CloudHarness.waitFor(() -> api.getMetadata("/[MobileBackup]/Camera/first.jpg", false, 0, -1, 1, null,
				null).size == first.length());
		// Exactly one more upload of first.jpg; kept.jpg had not changed since its scan, so it was
		// uploaded only once.
		assertEquals(firstUploads + 1, uploads("first.jpg"));
		assertEquals(1, uploads("kept.jpg"));
		try (Cursor c = cloud.app.getContentResolver().query(FileDiff.getContentUri(), null, "path like ?",
				new String[] { "%.pending-added.jpg" }, null)) {
			// A sum of zero means the pending file has no diff row and part.tmp was never queued.
			assertEquals(0, c.getCount() + uploads("part.tmp"));
		}
	}

	/** The backup's only-Wi-Fi setting is the one its uploads follow. */
	@Test
	public void onlyWifiSettingReachesTheUploads() throws Exception {
		ITransportService transport = cloud.holder.getTransportService();
		// Before any change, the transport's answer must equal the backup's stored only-Wi-Fi
		// setting.
		assertEquals(backup.getUserConfig("alice").isOnlyWifi(), transport.isOnlyUseWifi("alice", 2000001));
		backup.setOnlyWifi("alice", false);
		assertFalse(transport.isOnlyUseWifi("alice", 2000001));
	}

	/** A photo taken while signed out is backed up once signed in again. */
	@Test
	public void photosTakenWhileSignedOutAreBackedUpAfterSigningIn() throws Exception {
		CloudHarness.Done out = new CloudHarness.Done();
		cloud.holder.getAccountService().logout("alice", out);
		out.await();
		// Sign-out events are handled before the new photo arrives, so the service sees it while
		// signed out.
		CloudHarness.waitEvents();
		newPhoto("offline.jpg");
		// Four rounds of half a second of real time and one second of looper time give the
		// signed-out service its chance to react.
		for (int i = 0; i < 4; i++) {
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		}
		// After signing in again, the photo taken while signed out must be uploaded.
		cloud.signIn();
		waitForBackup("offline.jpg");
	}
}
