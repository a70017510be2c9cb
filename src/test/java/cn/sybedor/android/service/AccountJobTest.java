/*
 * Tests the account service binder reached through CloudHarness.holder, the same way screens reach
 * it. Each test gets a fresh CloudHarness in a temporary folder and closes it afterwards.
 * Callbacks are CloudHarness.Done objects, whose await blocks until the service replies. One test
 * covers a failed sign-in, sign-in, user info and sign-out; the other checks that a session the
 * server no longer accepts expires the account and notifies listeners.
 */
package cn.sybedor.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.sybedor.android.service.aidl.IAccountService;
import cn.sybedor.android.service.aidl.IAuthExpiredListener;
import cn.sybedor.android.service.aidl.UserInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account binder against the stand-in server, as the screens call it through ServiceHolder. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CloudHarness cloud;

	@Before
	public void setUp() throws Exception {
		cloud = new CloudHarness(tmp.newFolder());
	}

	@After
	public void tearDown() throws Exception {
		cloud.close();
	}

	@Test
	public void signInUserInfoAndSignOut() throws Exception {
		IAccountService accounts = cloud.holder.getAccountService();
		CloudHarness.Done wrong = new CloudHarness.Done();
		accounts.login("alice", "nope", true, wrong);
		// A wrong password is reported through the callback's error, not thrown.
		assertNotNull(wrong.await().getError());
		assertFalse(accounts.isLogined("alice", true));

		cloud.signIn();
		assertEquals("alice", cloud.holder.getAccount());
		assertTrue(accounts.isLogined("alice", false));

		CloudHarness.Done info = new CloudHarness.Done();
		accounts.updateUserInfo("alice", info);
		// getUserInfo is read only after this callback reports success.
		assertNull(info.await().getError());
		UserInfo user = accounts.getUserInfo("alice");
		assertEquals("alice", user.userName);
		assertTrue(user.quotaTotal > 0);

		CloudHarness.Done out = new CloudHarness.Done();
		accounts.logout("alice", out);
		out.await();
		assertFalse(accounts.isLogined("alice", true));
	}

	@Test
	public void tokenThatCantBeRenewedExpiresTheAccount() throws Exception {
		cloud.signIn();
		CountDownLatch expired = new CountDownLatch(1);
		// The listener is registered before the expiry is triggered, so its notification cannot be
		// missed.
		cloud.holder.getAccountService().registAuthExpiredListener(new IAuthExpiredListener.Stub() {
			@Override
			public void onAuthExpired(String account) {
				if ("alice".equals(account))
					expired.countDown();
			}
		});
		cloud.server.stop();
		// The new server runs on a fresh data folder, so the signed-in session is not known to it.
		cloud.server = CloudHarness.startServer(tmp.newFolder());
		((cn.sybedor.android.service.impl.KscAccountService) cloud.service
				.getSubService("account")).authExpired("alice");
		// Expiry is reported asynchronously, so the test waits up to 15 seconds.
		assertTrue(expired.await(15, TimeUnit.SECONDS));
		assertFalse(cloud.holder.getAccountService().isLogined("alice", false));
	}
}
