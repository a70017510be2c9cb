package cn.sybedor.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import cloudserver.CloudServer;
import cn.norvavio.livespace.R;
import cn.sybedor.android.http.HttpMethod;
import cn.sybedor.android.http.HttpRequest;
import cn.sybedor.android.sdk.api.ApiClient;
import cn.sybedor.android.sdk.api.ApiClient2;
import cn.sybedor.android.sdk.api.ShareAccess;
import cn.sybedor.android.sdk.api.ThirdPartTypes;
import cn.sybedor.android.sdk.core.ResponseParser;
import cn.sybedor.android.sdk.error.ErrorMessages;
import cn.sybedor.android.sdk.exception.SybedorApiException;
import cn.sybedor.android.sdk.model.CommonData;
import cn.sybedor.android.sdk.model.FileSyncInfo;
import cn.sybedor.android.sdk.model.PushMessage;
import cn.sybedor.android.sdk.model.PushType;
import cn.sybedor.android.sdk.model.SybedorFile;
import cn.sybedor.android.sdk.oauth.ServerRoot;
import cn.sybedor.android.sdk.oauth.TokenSession;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

/** The SDK against the stand-in cloud server, started in-process at the app's setting. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
	private static CloudServer server;
	private static File data;

	/** Once for the class (the application exists only from @Before on). */
	@Before
	public void startServer() throws Exception {
		if (server != null)
			return;
		Context context = RuntimeEnvironment.getApplication();
		data = Files.createTempDirectory("cloud").toFile();
		int port = Uri.parse(context.getString(R.string.sybedor_api_server)).getPort();
		// another build on this machine may hold the port for a while: wait for it
		for (int tries = 0; server == null; tries++) {
			try {
				server = new CloudServer(port, data, new File("stubs/cloudserver/users.txt"));
			} catch (java.net.BindException e) {
				if (tries > 240)
					throw e;
				Thread.sleep(500);
			}
		}
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		if (server != null)
			server.stop();
	}

	private static ApiClient2 client(ServerRoot root) {
		return new ApiClient2(RuntimeEnvironment.getApplication(),
				new TokenSession("key", "secret", root));
	}

	private static ApiClient2 signIn(String user, String password) {
		ApiClient2 api = client(ServerRoot.SYBEDOR);
		api.login(user, password);
		return api;
	}

	private static File file(String name, String text) throws Exception {
		File file = new File(data, name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	private static void assertCode(int code, Runnable call) {
		try {
			call.run();
			fail("no error " + code);
		} catch (SybedorApiException e) {
			assertEquals(code, e.getErrorCode());
		}
	}

	@Test
	public void signInRefreshAndWrongPassword() {
		ApiClient2 api = signIn("alice", "alice-pass");
		String token = api.getToken();
		assertEquals("alice", api.getAccountInfo().user_name);
		final String[] told = new String[1];
		api.setAuthListener(t -> told[0] = t.getToken());
		api.refreshToken();
		assertNotEquals(token, api.getToken());
		assertEquals(api.getToken(), told[0]);
		assertEquals("alice", api.getAccountInfo().user_name);
		try {
			signIn("alice", "wrong");
			fail("wrong password let in");
		} catch (SybedorApiException e) {
			Resources res = RuntimeEnvironment.getApplication().getResources();
			assertEquals(res.getString(R.string.error_msg_login_fail),
					ErrorMessages.getMessage(res, e.getErrorCode()));
		}
	}

	@Test
	public void plainRequestParsed() throws Exception {
		HttpRequest request = new HttpRequest(HttpMethod.POST, RuntimeEnvironment.getApplication()
				.getString(R.string.sybedor_api_server) + "/oauth/login");
		request.setParameters(Arrays.<NameValuePair>asList(
				new BasicNameValuePair("user", "bob"), new BasicNameValuePair("password", "bob-pass")));
		Map map = ResponseParser.parse(ApiClient.getInstance(RuntimeEnvironment.getApplication())
				.execute(request));
		assertTrue(map.get("token") instanceof String);
	}

	@Test
	public void accountCalls() throws Exception {
		ApiClient2 anonymous = client(ServerRoot.SYBEDOR);
		anonymous.register("carol", "carol-pass");
		assertCode(240102, () -> anonymous.register("carol", "other"));
		ApiClient2 carol = signIn("carol", "carol-pass");
		carol.bindEmail("carol@example.org", "carol-pass");
		assertEquals("carol@example.org", carol.getAccountInfo().e_mail);
		assertTrue(carol.checkIn().getLong("bonus") > 0);
		assertEquals(0, carol.checkIn().getLong("bonus"));

		ApiClient2 web = client(ServerRoot.SYBEDOR);
		web.getSession().setOauthToken(carol.getWebToken(), null);
		web.requestAccessToken();
		assertEquals(2, carol.listTokens("0", "100").getList().size());
		assertEquals(2, carol.listSessions("None", "100").mSessionInfos.size());
		carol.deleteToken(web.getToken());
		assertCode(240106, web::getAccountInfo);

		ApiClient2 qq = client(ServerRoot.SYBEDOR);
		qq.loginByThirdPart("qq-token-1", "app-key", ThirdPartTypes.QQ);
		assertEquals("qq:qq-token-1", qq.getAccountInfo().user_name);
	}

	@Test
	public void createUploadListCopyMoveDelete() throws Exception {
		ApiClient2 api = signIn("alice", "alice-pass");
		api.createFolder("/work");
		assertCode(240301, () -> api.createFolder("/work"));
		SybedorFile up = api.upload(file("a.txt", "hello"), "/work/a.txt", null);
		assertEquals(5, up.size);
		api.copy("/work/a.txt", "/work/b.txt");
		api.move("/work/b.txt", "/work/sub/c.txt");
		List kids = api.getFile("/work").getChildren();
		assertEquals(2, kids.size());
		assertEquals("/work/a.txt", ((SybedorFile) kids.get(0)).path);
		assertTrue(((SybedorFile) kids.get(1)).isDirectory());
		assertCode(240303, () -> api.delete("/work/sub", false));
		api.delete("/work/sub", true);
		assertCode(240401, () -> api.getFile("/work/sub/c.txt"));
		assertEquals(up.sha1, api.getMetadata("/work/a.txt", false, -1, -1, -1, null, null).sha1);

		ApiClient2 app = client(ServerRoot.APP_FOLDER);
		app.login("alice", "alice-pass");
		app.createFolder("/mine");
		assertEquals("/mine", ((SybedorFile) app.getFile("/").getChildren().get(0)).path);
		assertTrue(api.getFile("/apps/key/mine").isDirectory());
	}

	@Test
	public void downloadThumbnailAndDocument() throws Exception {
		ApiClient2 api = signIn("alice", "alice-pass");
		api.upload(file("d.txt", "0123456789"), "/dl/d.txt", null);
		File out = new File(data, "out.txt");
		api.download("/dl/d.txt", -1, out, true, null);
		api.download("/dl/d.txt", 7, out, false, null);
		assertEquals("0123456789789", new String(Files.readAllBytes(out.toPath()), "UTF-8"));

		File png = new File(data, "p.png");
		ImageIO.write(new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB), "png", png);
		api.upload(png, "/dl/p.png", null);
		api.getThumbnail("/dl/p.png", data + "/t.png", 20, 20, null);
		BufferedImage thumb = ImageIO.read(new File(data, "t.png"));
		assertEquals(20, thumb.getWidth());
		assertEquals(10, thumb.getHeight());

		api.downloadDocument("/dl/d.txt", DocumentType.TXT, true, data + "/d.zip", null);
		try (ZipFile zip = new ZipFile(new File(data, "d.zip"))) {
			assertTrue(new String(zip.getInputStream(zip.getEntry("d.html")).readAllBytes(),
					"UTF-8").contains("0123456789"));
		}
	}

	@Test
	public void shareToUserAndLinks() throws Exception {
		ApiClient2 alice = signIn("alice", "alice-pass");
		ApiClient2 bob = signIn("bob", "bob-pass");
		alice.upload(file("s.txt", "shared"), "/team/s.txt", null);
		alice.shareTo("/team", "bob", ShareAccess.read);
		java.util.Set files = (java.util.Set) bob.getShareInfo().getShareMap().values()
				.iterator().next();
		SybedorFile shared = (SybedorFile) files.iterator().next();
		assertEquals("/|alice|/team", shared.path);
		assertEquals(1, bob.getFile("/|alice|/team").getChildren().size());
		assertCode(240302, () -> bob.delete("/|alice|/team/s.txt", true));
		String shareCursor = bob.getShareDelta().cursor;
		alice.upload(file("n.txt", "new"), "/team/n.txt", null);
		assertEquals("/|alice|/team/n.txt", ((SybedorFile) bob.fetchShareSyncInfo(shareCursor)
				.getSyncInfo().get(0)).path);

		String link = alice.createShareLink("/team/s.txt", "s.txt", "1234");
		assertEquals("shared", read(link + "?code=1234"));
		assertEquals("shared", read(alice.getDownloadLink("/team/s.txt")));
		try {
			read(link + "?code=0000");
			fail("wrong access code let in");
		} catch (java.io.IOException expected) {
		}
	}

	@Test
	public void changesSinceCursorAndPushPoll() throws Exception {
		ApiClient2 api = signIn("alice", "alice-pass");
		String cursor = api.getDelta(null).cursor;
		api.createFolder("/news");
		FileSyncInfo changes = api.fetchSyncInfo(cursor);
		assertEquals("/news", ((SybedorFile) changes.getSyncInfo().get(0)).path);
		api.delete("/news", true);
		SybedorFile gone = (SybedorFile) api.fetchSyncInfo(changes.cursor).getSyncInfo().get(0);
		assertTrue(gone.is_deleted);

		CommonData push = api.getPushServer();
		ApiClient client = ApiClient.getInstance(RuntimeEnvironment.getApplication());
		assertNull(client.pullPush(push.getString("url"), 200));
		Future<PushMessage> poll = Executors.newSingleThreadExecutor().submit(
				(Callable<PushMessage>) () -> client.pullPush(push.getString("url"), 10000));
		Thread.sleep(300);
		api.createFolder("/later");
		PushMessage message = poll.get(10, TimeUnit.SECONDS);
		assertArrayEquals(new PushType[] {PushType.file}, message.getTypes());
		assertEquals(push.getString("device"), message.getDeviceId());
		assertEquals(api.getDelta(null).cursor, message.getCursor(PushType.file));
	}

	private static String read(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
