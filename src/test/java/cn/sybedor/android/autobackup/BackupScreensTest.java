/*
 * Tests the auto-backup screens against KscService's backup service through CloudHarness. setUp
 * clears the BakConfigManager singleton and creates DCIM/Camera under BackupConfig's rootPath so
 * the new account's config includes it. It then signs in and takes the backup service and account
 * from the harness's holder. Each test clicks views found by tag, idles the main looper, and reads
 * the outcome through config(), which fetches the user's config from the service every time.
 */
package cn.sybedor.android.autobackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import cn.norvavio.livespace.R;
import cn.sybedor.android.MidConfig;
import cn.sybedor.android.filebrowser.activity.ActionType;
import cn.sybedor.android.filebrowser.activity.LocalFileBrowserActivity;
import cn.sybedor.android.service.CloudHarness;
import cn.sybedor.android.service.aidl.BakInfo;
import cn.sybedor.android.service.aidl.IBackupService;
import cn.sybedor.android.service.aidl.UserBakConfig;
import cn.sybedor.android.service.impl.backup.BackupConfig;
import cn.sybedor.android.service.impl.backup.BakConfigManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The auto-backup screens against KscService's backup sub-service and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BackupScreensTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File serverData;
	private CloudHarness cloud;
	private IBackupService backup;
	private String account;
	private File camera;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ReflectionHelpers.setStaticField(BakConfigManager.class, "instance", null); // a new process
		// a known media folder on the phone: a new account's backup config offers it
		String root = ReflectionHelpers.getStaticField(BackupConfig.class, "rootPath");
		camera = new File(root, "DCIM/Camera");
		camera.mkdirs();
		serverData = tmp.newFolder();
		cloud = new CloudHarness(serverData);
		cloud.signIn();
		// The holder gives a backup service and account only after signIn above.
		backup = cloud.holder.getBackupService();
		account = cloud.holder.getAccount();
	}

	@After
	public void tearDown() throws Exception {
		cloud.close();
	}

	private UserBakConfig config() throws Exception {
		// Fetched anew on every call, so it reflects the latest update made by the screens.
		return backup.getUserConfig(account);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void guideStartSelectsEveryFolderAndTurnsBackupOn() throws Exception {
		// The camera folder was found automatically for the new account, which is why it is marked
		// isAuto.
		BakInfo info = config().findBakInfo(camera.getPath());
		assertTrue(info.isAuto);
		info.enabled = false; // the user unticked it before
		// The change is saved through the service so the guide opens on a folder that is off.
		backup.update(account, info);
		BackupGuideActivity guide = Robolectric.buildActivity(BackupGuideActivity.class).setup().get();
		((CheckBox) guide.findViewById(R.id.check_only_wifi)).setChecked(false);
		guide.findViewById(R.id.btn_startbackup).performClick();
		// Runs the work posted by the click before the assertions read the config.
		idle();
		assertTrue(guide.isFinishing());
		assertTrue(config().isEnabled());
		assertFalse(config().isOnlyWifi());
		assertTrue(config().findBakInfo(camera.getPath()).enabled);
	}

	@Test
	public void settingsFollowTheUser() throws Exception {
		BackupSettingActivity settings = Robolectric.buildActivity(BackupSettingActivity.class)
				.setup().get();
		idle();
		click(settings, "tag_auto_backup");
		assertTrue(config().isEnabled());
		click(settings, "tag_only_wifi");
		assertFalse(config().isOnlyWifi());
		// Clicking the camera row by its path switches it off without removing it, since
		// findBakInfo still returns it.
		click(settings, camera.getPath());
		assertFalse(config().findBakInfo(camera.getPath()).enabled);
		// a photo in the camera folder goes up once the folder is ticked again
		Files.write(new File(camera, "photo.jpg").toPath(), new byte[] {1, 2, 3});
		click(settings, camera.getPath());
		assertTrue(config().findBakInfo(camera.getPath()).enabled);
		// Polls the server's data tree for a file named photo.jpg anywhere below it.
		CloudHarness.waitFor(() -> { // the backup waits a second (on the shadow clock) to gather changes
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return Files.walk(serverData.toPath()).anyMatch(p -> p.endsWith("photo.jpg"));
		});

		// a custom folder through the local browser in backup mode; again; one in the app's own storage
		File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
		docs.mkdirs();
		addFolder(settings, docs, true);
		assertEquals(settings.getString(R.string.backup_add_success), ShadowToast.getTextOfLatestToast());
		assertTrue(config().findBakInfo(docs.getPath()).enabled);
		addFolder(settings, docs, true);
		assertEquals(settings.getString(R.string.backup_exist), ShadowToast.getTextOfLatestToast());
		// docs2 starts with docs' path, so looking up a file inside docs2 has to return docs2 and
		// not docs.
		File docs2 = new File(docs.getPath() + "2"); // beside it, the same name and more
		docs2.mkdirs();
		addFolder(settings, docs2, true);
		assertEquals(settings.getString(R.string.backup_add_success), ShadowToast.getTextOfLatestToast());
		assertEquals(docs2.getPath(), config().findBakInfo(new File(docs2, "a.txt").getPath()).path);
		// (the browser can't reach the app's own storage here: Robolectric puts it outside the storage root)
		File own = new File(new MidConfig(settings).getLocalFileRoot(), "mine");
		// Without walk the result intent is built directly, since the browser cannot reach this
		// folder.
		addFolder(settings, own, false);
		assertEquals(settings.getString(R.string.backup_in_root), ShadowToast.getTextOfLatestToast());
		assertNull(config().findBakInfo(own.getPath()));
		// Clicking a custom folder removes it altogether, while the camera folder is only switched
		// off.
		click(settings, docs.getPath());
		assertNull(config().findBakInfo(docs.getPath()));
		click(settings, "tag_auto_backup");
		assertFalse(config().isEnabled());
	}

	private static void click(Activity activity, String tag) {
		// Views are found by their tag in the whole window, then the click's posted work runs.
		activity.getWindow().getDecorView().findViewWithTag(tag).performClick();
		idle();
	}

	/**
	 * Taps "add a folder" and hands back what the local browser in backup mode returns: with walk,
	 * the browser itself runs and the folder is ticked in its listing of the storage root.
	 */
	private static void addFolder(BackupSettingActivity settings, File folder, boolean walk) {
		click(settings, "tag_add_folder");
		// Takes the intent the settings screen started for a result, so the browser can be
		// launched with it and the result delivered to it.
		Intent browse = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(ActionType.ACTION_BACKUP.toString(), browse.getAction());
		Intent result = new Intent().putExtra("backup_dir_paths", new String[] {folder.getPath()});
		if (walk) {
			LocalFileBrowserActivity browser = Robolectric.buildActivity(LocalFileBrowserActivity.class,
					browse).setup().get();
			ListView list = browser.findViewById(R.id.file_list);
			int position = 0;
			// Adapter items are Files; it advances until the folder is found, and fails with an
			// exception if the folder is not in the root listing.
			while (!list.getAdapter().getItem(position).equals(folder))
				position++;
			list.getAdapter().getView(position, null, list).findViewById(R.id.file_checkbox).performClick();
			browser.findViewById(R.id.button_backup_confirm).performClick();
			assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
			result = shadowOf(browser).getResultIntent();
		}
		// The result is delivered with the original browse intent, so the settings screen handles
		// it as its own request.
		shadowOf(settings).receiveResult(browse, Activity.RESULT_OK, result);
		idle();
	}
}
