/*
 * The first test only checks that each getter of the bound ServiceHolder returns a binder. The
 * second signs in and then out, and waits for file_info to go idle. It then queries the root
 * through the provider with NotifyMode.AUTO and picks the resulting refresh intent out of the
 * started services. Finally it unbinds the manager, delivers the intent, and advances the main
 * looper clock in 500 ms steps until the service has stopped itself.
 */
package cn.sybedor.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import cn.sybedor.android.provider.FileRequest;
import cn.sybedor.android.provider.FileType;
import cn.sybedor.android.provider.NotifyMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * KscService: the bound service manager hands out every sub-service; an action started on the
 * service reaches the sub-service that owns it, and the service stops once nothing keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobTest {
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
	public void boundManagerReachesEverySubService() {
		assertNotNull(cloud.holder.getAccountService());
		assertNotNull(cloud.holder.getFileOperService());
		assertNotNull(cloud.holder.getLocalFileService());
		assertNotNull(cloud.holder.getTransportService());
		assertNotNull(cloud.holder.getThumbService());
		assertNotNull(cloud.holder.getBackupService());
	}

	@Test
	public void startedActionReachesItsSubServiceAndServiceStopsWhenIdle() throws Exception {
		cloud.signIn();
		CloudHarness.Done out = new CloudHarness.Done();
		// Logout is awaited and its events drained, so the account is signed out before the query.
		cloud.holder.getAccountService().logout("alice", out);
		out.await();
		CloudHarness.waitEvents();
		CloudHarness.waitFor(() -> cloud.service.getSubService("file_info").needKeepService() == 0);
		// A path query asks KscService to refresh that path; the file info service refuses it for
		// the signed-out account and asks KscService to stop, which it does once unbound.
		Uri uri = FileRequest.buildUriWithExt("/", 1, 1, FileType.ALL, -1, null, NotifyMode.AUTO, false);
		// The cursor is closed at once; only the refresh request that the query starts matters
		// here.
		cloud.app.getContentResolver().query(uri, null, null, null, null).close();
		Intent refresh = shadowOf(cloud.app).getNextStartedService();
		// Skips intents that carry the manager binding action.
		while ("bindServiceManager".equals(refresh.getAction()))
			refresh = shadowOf(cloud.app).getNextStartedService();
		assertEquals("IFileInfoService.REFRESH", refresh.getAction());

		// The same intent the harness passed to onBind.
		cloud.service.onUnbind(cloud.bind);
		cloud.controller.withIntent(refresh).startCommand(0, 1);
		// The stop check runs 2 s (of the looper clock) after the request.
		CloudHarness.waitFor(() -> {
			// idleFor moves the looper clock forward, so the 2 s delay passes after about four
			// polls, while waitFor's wall-clock limit still bounds the loop.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return shadowOf(cloud.service).isStoppedBySelf();
		});
	}
}
