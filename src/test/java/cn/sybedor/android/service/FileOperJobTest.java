/*
 * Signs in with the first sync finished, then calls each file_oper binder method with a fresh
 * callback through the done helper, which fails the test on any error in the Result. Tree changes
 * are checked through the harness's provider listing right after each callback answers, with no
 * polling, so those operations must update the provider before they answer. Share, link and
 * document-view calls are checked through the Bundle or the result that their callback returns.
 */
package cn.sybedor.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import cn.sybedor.android.sdk.api.ApiClient2;
import cn.sybedor.android.service.aidl.IFileOperService;
import cn.sybedor.android.service.aidl.Result;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * File operations through the file_oper binder: each answers its callback, and those that change
 * the tree land in the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class FileOperJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CloudHarness cloud;
	private ApiClient2 api;
	private IFileOperService oper;

	@Before
	public void setUp() throws Exception {
		cloud = new CloudHarness(tmp.newFolder());
		api = cloud.signInAndSync();
		oper = cloud.holder.getFileOperService();
	}

	@After
	public void tearDown() throws Exception {
		cloud.close();
	}

	/**
	 * Lambda target that may throw, because the binder methods declare RemoteException.
	 */
	private interface Call {
		void run(CloudHarness.Done done) throws Exception;
	}

	/**
	 * Creates a new callback for each call, waits up to 15 s for its answer and asserts that the
	 * answer carries no error.
	 */
	private Result done(Call call) throws Exception {
		CloudHarness.Done done = new CloudHarness.Done();
		call.run(done);
		Result result = done.await();
		assertNull(result.getError());
		return result;
	}

	@Test
	public void operationsAnswerTheirCallbackAndLandInTheProvider() throws Exception {
		done(cb -> oper.mkdirs("alice", "/work", cb));
		done(cb -> oper.mkdirs("alice", "/work/sub", cb));
		// Checked directly after the callback, without waitFor.
		assertEquals("{sub=dir}", cloud.children("/work"));
		done(cb -> oper.copy("alice", "/work/sub", "/work/copy", cb));
		done(cb -> oper.move("alice", "/work/copy", "/work/renamed", cb));
		assertEquals("{renamed=dir, sub=dir}", cloud.children("/work"));
		// Moving renamed into sub and then deleting sub leaves /work empty.
		done(cb -> oper.move("alice", "/work/renamed", "/work/sub/moved", cb));
		done(cb -> oper.delete("alice", "/work/sub", cb));
		assertEquals("{}", cloud.children("/work"));

		// Only that the share answers with a non-empty result is checked.
		assertFalse(done(cb -> oper.shareTo("alice", "/work", "bob", cb)).getResult().toString().isEmpty());
		// The last argument is the access code, which comes back under access_code.
		Bundle link = done(cb -> oper.shareLink("alice", "/work", "work", "1234", cb)).getBundle();
		assertTrue(link.getString("FileOperServ.URL").startsWith("http"));
		assertEquals("1234", link.getString("access_code"));

		api.upload(CloudHarness.write(tmp.newFile(), "plain words"), "/work/doc.txt", null);
		assertTrue(done(cb -> oper.generateDownlondLink("alice", "/work/doc.txt", cb)).getBundle()
				.getString("FileOperServ.URL").startsWith("http"));
		// documentView's result is a Bundle whose IFileInfoService.PATH names a local file; the
		// test reads that file as text and expects the uploaded words in it.
		Bundle doc = (Bundle) done(cb -> oper.documentView("alice", "txt", "/work/doc.txt", cb, null))
				.getResult();
		String html = new String(Files.readAllBytes(new File(doc.getString("IFileInfoService.PATH")).toPath()));
		assertTrue(html, html.contains("plain words"));
	}
}
