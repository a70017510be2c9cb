/*
 * Calls ApiClient2's account endpoints directly against a CloudServer run in the test process, on
 * the port taken from the app's sybedor_api_server setting. The server starts in the first
 * @Before, is shared through static fields and is stopped in @AfterClass. The single test
 * registers an account, signs in, binds an email, checks in twice, turns a web token into a second
 * session and revokes it, then signs in through a third-party type. Calls that must fail are
 * checked against their error codes.
 */
package cn.sybedor.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import cloudserver.CloudServer;
import cn.norvavio.livespace.R;
import cn.sybedor.android.sdk.api.ApiClient2;
import cn.sybedor.android.sdk.api.ThirdPartTypes;
import cn.sybedor.android.sdk.exception.SybedorApiException;
import cn.sybedor.android.sdk.oauth.ServerRoot;
import cn.sybedor.android.sdk.oauth.TokenSession;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The SDK's account calls, which no screen test takes, against the stand-in cloud server, started
 * in-process at the app's setting.
 */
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
		// The port comes from the configured server URL, so the SDK reaches this server without
		// any other setup.
		int port = Uri.parse(context.getString(R.string.sybedor_api_server)).getPort();
		// another build on this machine may hold the port for a while: wait for it
		for (int tries = 0; server == null; tries++) {
			try {
				// The users file path is relative to the working directory.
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

	/**
	 * Each client gets its own TokenSession with fixed key and secret, so sessions are not shared
	 * between clients.
	 */
	private static ApiClient2 client(ServerRoot root) {
		return new ApiClient2(RuntimeEnvironment.getApplication(),
				new TokenSession("key", "secret", root));
	}

	private static ApiClient2 signIn(String user, String password) {
		ApiClient2 api = client(ServerRoot.SYBEDOR);
		api.login(user, password);
		return api;
	}

	/**
	 * Passes only if the call throws SybedorApiException with that code; the AssertionError from
	 * fail is not caught here, so a call that succeeds fails the test.
	 */
	private static void assertCode(int code, Runnable call) {
		try {
			call.run();
			fail("no error " + code);
		} catch (SybedorApiException e) {
			assertEquals(code, e.getErrorCode());
		}
	}

	@Test
	public void accountCalls() throws Exception {
		ApiClient2 anonymous = client(ServerRoot.SYBEDOR);
		anonymous.register("carol", "carol-pass");
		// Registering the same name a second time must fail with this code.
		assertCode(240102, () -> anonymous.register("carol", "other"));
		ApiClient2 carol = signIn("carol", "carol-pass");
		carol.bindEmail("carol@example.org", "carol-pass");
		assertEquals("carol@example.org", carol.getAccountInfo().e_mail);
		assertTrue(carol.checkIn().getLong("bonus") > 0);
		// A second check-in the same session gives no bonus.
		assertEquals(0, carol.checkIn().getLong("bonus"));

		ApiClient2 web = client(ServerRoot.SYBEDOR);
		// The web token becomes the new client's OAuth token and is then exchanged for an access
		// token.
		web.getSession().setOauthToken(carol.getWebToken(), null);
		web.requestAccessToken();
		// Two tokens and two sessions: the password sign-in's and the web client's.
		assertEquals(2, carol.listTokens("0", "100").getList().size());
		assertEquals(2, carol.listSessions("None", "100").mSessionInfos.size());
		carol.deleteToken(web.getToken());
		// After its token is deleted, the web client's calls are rejected.
		assertCode(240106, web::getAccountInfo);

		ApiClient2 qq = client(ServerRoot.SYBEDOR);
		qq.loginByThirdPart("qq-token-1", "app-key", ThirdPartTypes.QQ);
		// The third-party account's user name is the type prefix followed by the token.
		assertEquals("qq:qq-token-1", qq.getAccountInfo().user_name);
	}
}
