/*
 * Signs in on Wi-Fi and drives the transport binder, reading progress from the TRANS_NOTIFICATION
 * broadcasts that Robolectric records and from the TransProvider rows. The first test uploads two
 * pictures and checks the server's digest. It then asks the thumb service for a thumbnail twice,
 * once loaded and once fetched, and downloads into local_file's save path for the folder. The
 * second test starts uploads on mobile data, pauses, cancels and resumes them, then makes a
 * download fail and resumes it with the network ignored.
 */
package cn.sybedor.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import cn.sybedor.android.service.aidl.Result;

import cn.sybedor.android.provider.TransItem;
import cn.sybedor.android.provider.TransProvider;
import cn.sybedor.android.sdk.api.ApiClient2;
import cn.sybedor.android.service.aidl.ITransportService;
import cn.sybedor.android.utils.FileDigest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Transfers through the transport binder: an upload and a download run by TransWorker with
 * their TRANS_NOTIFICATION broadcasts, the downloaded copy known to local_file, and a thumbnail
 * fetched from the server and then answered from the cache (a small picture's is fetched whole).
 */
@RunWith(RobolectricTestRunner.class)
public class TransferJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CloudHarness cloud;
	private ApiClient2 api;
	private ITransportService transport;

	@Before
	public void setUp() throws Exception {
		cloud = new CloudHarness(tmp.newFolder());
		cloud.network(true);
		api = cloud.signInAndSync();
		transport = cloud.holder.getTransportService();
	}

	@After
	public void tearDown() throws Exception {
		cloud.close();
	}

	/** The state the last TRANS_NOTIFICATION told of the transfer of name, or 0. */
	private int lastState(String name) {
		// A later broadcast overrides an earlier one, so the result is the last matching state, or
		// 0 if nothing matched.
		int state = 0;
		// a copy: the transfers' threads add broadcasts meanwhile
		for (Intent i : new ArrayList<>(shadowOf(cloud.app).getBroadcastIntents())) {
			// The extra is read from every broadcast, but it is used only after the action
			// matches, because the && stops early.
			TransItem item = i.getParcelableExtra("IKscService.EXTRA_DATA");
			if ("cn.sybedor.android.TRANS_NOTIFICATION".equals(i.getAction()) && name.equals(item.getName()))
				state = item.getState();
		}
		return state;
	}

	static File photo(File file) throws Exception {
		// A 256×256 picture of random colours from a fixed seed, so every run writes the same
		// bytes; as an uncompressed BMP it holds 196,608 bytes of pixel data (256 × 256 × 3).
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(1);
		for (int x = 0; x < 256; x++)
			for (int y = 0; y < 256; y++)
				image.setRGB(x, y, random.nextInt());
		ImageIO.write(image, "bmp", file);
		return file;
	}

	@Test
	public void uploadDownloadAndThumbnail() throws Exception {
		File local = photo(tmp.newFile("photo.bmp"));
		File small = tmp.newFile("small.png");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", small);
		// Both files go to /up in one call; the test then polls the broadcasts until both report
		// state 4003.
		transport.upload("alice", new String[] { local.getPath(), small.getPath() }, "/up", 1000001, null);
		CloudHarness.waitFor(() -> lastState("photo.bmp") == 4003 && lastState("small.png") == 4003);
		// The server's sha1 for the upload must match the local file's digest.
		assertEquals(FileDigest.sha1(local), api.getMetadata("/up/photo.bmp", false, 0, -1, 1, null, null).sha1);

		// the thumbnail comes from the server, then from the cache
		CloudHarness.waitFor(() -> cloud.children("/up")
				.equals("{photo.bmp=" + local.length() + ", small.png=" + small.length() + "}"));
		String sha1 = FileDigest.sha1(local);
		CloudHarness.Done done = new CloudHarness.Done();
		cloud.holder.getThumbService().loadThumb("alice", "/up/photo.bmp", sha1, 64, 64, null, done);
		Result result = done.await();
		assertNull(result.getError());
		String thumb = result.getBundle().getString("IFileInfoService.PATH");
		// The requested 64×64 size gives a thumbnail file 64 pixels wide.
		assertEquals(64, ImageIO.read(new File(thumb)).getWidth());
		// fetchThumb, given the same key and size, returns the same path at once, with no
		// callback.
		assertEquals(thumb, cloud.holder.getThumbService().fetchThumb("alice", "/up/photo.bmp", sha1, 64, 64));

		// a small picture comes whole, into the folder's local copy that nothing has made yet
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CloudHarness.Done whole = new CloudHarness.Done();
		cloud.holder.getThumbService().loadThumb("alice", "/up/small.png", FileDigest.sha1(small), 64, 64, null, whole);
		// Only the length is compared: the returned file has exactly as many bytes as the small
		// PNG.
		assertEquals(small.length(), new File(whole.await().getBundle().getString("IFileInfoService.PATH")).length());

		// the download lands in the account's local store, which then knows the copy
		String dir = cloud.holder.getLocalFileService().getSavePath("alice", "/up");
		transport.down("alice", dir, new String[] { "/up/photo.bmp" }, 1000001, null);
		// Waits for both the final broadcast and the file on disk, since either may be seen first.
		CloudHarness.waitFor(() -> lastState("photo.bmp") == 4003 && new File(dir, "photo.bmp").exists());
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File(dir, "photo.bmp").toPath()));
		// local_file now reports the downloaded file as the local copy of the remote path.
		assertEquals(new File(dir, "photo.bmp").getPath(),
				cloud.holder.getLocalFileService().getInfo("alice", "/up/photo.bmp").getLocalPath());
	}

	/**
	 * Looks up a transfer row by name in TransProvider; it returns null once the row is gone, as
	 * after a cancel.
	 */
	private TransItem row(String name) {
		try (Cursor c = cloud.app.getContentResolver().query(TransProvider.getContentUri(), null, "name=?",
				new String[] { name }, null)) {
			return c.moveToFirst() ? new TransItem(c) : null;
		}
	}

	/** Wi-Fi-only transfers wait on mobile data; pause, resume and cancel move a row between states. */
	@Test
	public void transferStates() throws Exception {
		// Starts on mobile data, so both rows then report the same wait value that the test polls
		// for.
		cloud.network(false);
		transport.upload("alice", new String[] { CloudHarness.write(tmp.newFile("a.txt"), "a").getPath(),
				CloudHarness.write(tmp.newFile("b.txt"), "b").getPath() }, "/up", 1000001, null);
		CloudHarness.waitFor(() -> row("a.txt").getWait() == 5004 && row("b.txt").getWait() == 5004);
		int a = row("a.txt").getId();
		// pause takes effect before it returns: the row's state and the TRANS_OPERATION broadcast
		// are checked without polling.
		transport.pause(a);
		assertEquals(4002, row("a.txt").getState());
		assertTrue(shadowOf(cloud.app).getBroadcastIntents().stream().anyMatch(i -> i.getIntExtra("extra_oper_type", 0) == 1001
				&& "cn.sybedor.android.TRANS_OPERATION".equals(i.getAction())));
		transport.cancel(row("b.txt").getId());
		// Cancel removes the row from TransProvider outright.
		assertNull(row("b.txt"));

		cloud.network(true);
		// Back on Wi-Fi, the resumed a.txt completes, while the cancelled b.txt never reaches the
		// server, so /up holds exactly one child.
		transport.resume(a);
		CloudHarness.waitFor(() -> row("a.txt").getState() == 4003);
		assertEquals(1, api.getFile("/up").getChildren().size());

		// a download of what the server doesn't hold fails with the server's code
		transport.down("alice", tmp.getRoot().getPath(), new String[] { "/none.txt" }, 1000001, null);
		CloudHarness.waitFor(() -> lastState("none.txt") == 4004);
		// The failed row keeps the error code that the server returned.
		assertEquals(240401, row("none.txt").getError());
		// failed ones resumed on mobile data no longer wait for Wi-Fi
		cloud.network(false);
		// With the state filter {4004}, this resumes the failed row and clears its Wi-Fi-only
		// flag, even though the network is mobile.
		transport.bulkResumeIgnoreNet("alice", null, -1, new int[] { 4004 });
		assertFalse(row("none.txt").isOnlyWifi());
	}
}
