/*
 * Signs in on Wi-Fi and then changes the account through a second ApiClient2 with its own empty
 * session, as another device would. The service's long poll and the file info sync must bring each
 * change into the provider, which the test polls for.
 */
package cn.sybedor.android.service;

import cn.sybedor.android.sdk.api.ApiClient2;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Push: a change made from another device answers the long poll, and the file info sync brings
 * the changes since its cursor into the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CloudHarness cloud;

	@Before
	public void setUp() throws Exception {
		cloud = new CloudHarness(tmp.newFolder());
		cloud.network(true);
		cloud.signInAndSync();
	}

	@After
	public void tearDown() throws Exception {
		cloud.close();
	}

	@Test
	public void aChangeElsewhereReachesTheProvider() throws Exception {
		// A separate session, so the changes do not come from the service's own client.
		ApiClient2 elsewhere = new ApiClient2(cloud.app, ConfigFactory.getConfig(cloud.app).generateEmptySession());
		elsewhere.login("alice", "alice-pass");
		elsewhere.createFolder("/pushed");
		elsewhere.upload(CloudHarness.write(tmp.newFile(), "abc"), "/pushed/p.txt", null);
		CloudHarness.waitFor(() -> cloud.children("/pushed").equals("{p.txt=3}"));
		// the next change is taken from the cursor the last sync stored
		elsewhere.delete("/pushed/p.txt", true);
		CloudHarness.waitFor(() -> cloud.children("/pushed").equals("{}"));
		// The test ends only once file_info reports nothing pending, so teardown starts from a
		// quiet service.
		CloudHarness.waitFor(() -> cloud.service.getSubService("file_info").needKeepService() == 0);
	}
}
