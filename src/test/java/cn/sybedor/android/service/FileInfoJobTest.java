package cn.sybedor.android.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import cn.sybedor.android.provider.FileRequest;
import cn.sybedor.android.provider.FileType;
import cn.sybedor.android.provider.KssProvider;
import cn.sybedor.android.provider.NotifyMode;
import cn.sybedor.android.sdk.api.ApiClient2;
import cn.sybedor.android.service.impl.KscAccountService;

import java.io.File;
import java.io.FileWriter;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * File info: a folder refreshed from the server lands in the provider, and a refresh after the
 * folder changed on the server merges the change (gone, new and changed entries).
 */
@RunWith(RobolectricTestRunner.class)
public class FileInfoJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CloudHarness cloud;
	private ApiClient2 api;

	@Before
	public void setUp() throws Exception {
		cloud = new CloudHarness(tmp.newFolder());
		cloud.signIn();
		// the first full sync after signing in runs before the server changes below
		CloudHarness.waitFor(() -> cloud.service.getSubService("file_info").needKeepService() == 0);
		api = ((KscAccountService) cloud.service.getSubService("account")).getApi("alice");
	}

	@After
	public void tearDown() throws Exception {
		cloud.close();
	}

	private void upload(String remote, String text) throws Exception {
		File file = tmp.newFile();
		try (FileWriter w = new FileWriter(file)) {
			w.write(text);
		}
		api.upload(file, remote, null);
	}

	/** Asks the provider to refresh path, as the folder screen does, and runs what it starts. */
	private void refresh(String path) {
		Uri uri = FileRequest.buildUriWithExt(path, 1, 1, FileType.ALL, -1, null, NotifyMode.FORCE, false);
		KssProvider.callProvider(cloud.app.getContentResolver(), KssProvider.getContentUri(),
				"refresh_path", uri.toString(), null);
		Intent intent;
		do {
			intent = shadowOf(cloud.app).getNextStartedService();
		} while (!"IFileInfoService.REFRESH".equals(intent.getAction()));
		cloud.controller.withIntent(intent).startCommand(0, 1);
	}

	/** name -> size (or "dir") of the entries the provider holds in path. */
	private String children(String path) {
		Uri uri = FileRequest.buildUriWithExt(path, 1, 1, FileType.ALL, -1, null, NotifyMode.NOT_DO, false);
		TreeMap<String, Object> result = new TreeMap<String, Object>();
		try (Cursor c = cloud.app.getContentResolver().query(uri, null, null, null, null)) {
			while (c.moveToNext())
				result.put(c.getString(c.getColumnIndexOrThrow("name")), c.getInt(c.getColumnIndexOrThrow("type")) == 0
						? "dir" : (Object) c.getLong(c.getColumnIndexOrThrow("size")));
		}
		return result.toString();
	}

	@Test
	public void refreshWritesTheServerFolderIntoTheProviderAndMergesItsChanges() throws Exception {
		api.createFolder("/docs");
		upload("/docs/a.txt", "aaaa");
		upload("/docs/b.txt", "b");
		refresh("/docs");
		CloudHarness.waitFor(() -> children("/docs").equals("{a.txt=4, b.txt=1}"));

		api.delete("/docs/a.txt", true);
		upload("/docs/b.txt", "bbb");
		api.createFolder("/docs/sub");
		refresh("/docs");
		CloudHarness.waitFor(() -> children("/docs").equals("{b.txt=3, sub=dir}"));
	}
}
