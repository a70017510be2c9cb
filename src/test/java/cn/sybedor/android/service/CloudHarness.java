/*
 * Starts a local cloud server on the port named in the API address resource, creates KscService
 * under Robolectric, and makes binding to KscService return the binder that onBind gives for the
 * manager intent. It then binds a ServiceHolder to that binder so tests can reach every
 * sub-service. Static singletons in the provider's folder map and the backup config manager are
 * cleared first, so each harness behaves as a fresh process. Helpers sign the test account in,
 * wait on the service's event looper or on a polled condition, switch the simulated network, and
 * list a provider folder as a sorted map string. close must run after every test: it drains the
 * API thread and the event looper before it destroys the service and stops the server.
 */
package cn.sybedor.android.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cn.norvavio.livespace.R;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.Result;
import cn.sybedor.service.ServiceHolder;

import cn.sybedor.android.provider.FileRequest;
import cn.sybedor.android.provider.FileType;
import cn.sybedor.android.provider.NotifyMode;
import cn.sybedor.android.sdk.api.ApiClient2;
import cn.sybedor.android.service.impl.KscAccountService;

import java.io.File;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import cloudserver.CloudServer;

/** The stand-in cloud server and KscService, with a ServiceHolder bound to it. */
public class CloudHarness {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept as a field so a test can pass to onUnbind the same intent that was given to onBind.
	 */
	final Intent bind = new Intent(app, KscService.class).setAction("bindServiceManager");
	CloudServer server;
	ServiceController<KscService> controller;
	KscService service;
	public ServiceHolder holder;

	public CloudHarness(File serverRoot) throws Exception {
		// Started before anything else; the catch below stops it if any later step throws, so the
		// port is released for the next test.
		server = startServer(serverRoot);
		// a new process: the provider's folder map and the backup's config manager hold the first resolver and context
		org.robolectric.util.ReflectionHelpers.setStaticField(cn.sybedor.android.provider.KssFolder.class, "sMap", null);
		org.robolectric.util.ReflectionHelpers.setStaticField(
				cn.sybedor.android.service.impl.backup.BakConfigManager.class, "instance", null);
		try {
			controller = Robolectric.buildService(KscService.class).create();
			service = controller.get();
			// Robolectric does not bind services by itself, so this makes bindService for
			// KscService deliver the manager binder.
			shadowOf(app).setComponentNameAndServiceForBindService(
					new ComponentName(app, KscService.class), service.onBind(bind));
			holder = new ServiceHolder(app);
			holder.bind();
			// Runs the queued main-looper work, including the connection callback that gives the
			// holder its binder, before waitEvents drains the service's own looper.
			shadowOf(Looper.getMainLooper()).idle();
			waitEvents();
		} catch (Exception | Error e) {
			server.stop();
			throw e;
		}
	}

	/** Other builds on this machine may hold the server's port for a while. */
	static CloudServer startServer(File root) throws Exception {
		// Retries once a second on BindException and gives up after 122 attempts (tries 0 to 121),
		// about two minutes; any other exception escapes at once.
		for (int tries = 0;; tries++) {
			try {
				// The port comes from the sybedor_api_server resource, so the service's API client
				// and this server meet on the same port.
				int port = Uri.parse(RuntimeEnvironment.getApplication()
						.getString(R.string.sybedor_api_server)).getPort();
				// The users file is a relative path, resolved against the process's working
				// directory.
				CloudServer server = new CloudServer(port, root, new File("stubs/cloudserver/users.txt"));
				server.start();
				return server;
			} catch (java.net.BindException e) {
				if (tries > 120)
					throw e;
				Thread.sleep(1000);
			}
		}
	}

	/**
	 * Order matters: a latch posted to the API thread waits for work already queued there, then
	 * the event looper is drained, and only after that is the service destroyed and the server
	 * stopped.
	 */
	public void close() throws InterruptedException {
		CountDownLatch api = new CountDownLatch(1);
		service.runOnApiThread(api::countDown);
		// The await result is not checked, so a busy API thread delays teardown by up to 10 s
		// without failing it.
		api.await(10, TimeUnit.SECONDS);
		waitEvents();
		controller.destroy();
		server.stop();
	}

	/** Signs alice in through the account binder and makes her current. */
	public void signIn() throws Exception {
		Done done = new Done();
		// The login result comes back through the callback; a non-null error in it fails the
		// assertion below.
		holder.getAccountService().login("alice", "alice-pass", true, done);
		assertTrue(done.await().getError() == null);
		// Drains the events that sign-in posted, so the account is current before the caller goes
		// on.
		waitEvents();
	}

	/** Signs alice in and waits for the first sync of her files; returns her API. */
	ApiClient2 signInAndSync() throws Exception {
		signIn();
		// A needKeepService of 0 from file_info is the signal that its first sync has nothing left
		// pending.
		waitFor(() -> service.getSubService("file_info").needKeepService() == 0);
		// The cast is needed because getApi is on KscAccountService; the client it returns talks
		// to the server directly.
		return ((KscAccountService) service.getSubService("account")).getApi("alice");
	}

	/** The device's network: Wi-Fi, or mobile data. */
	void network(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is always reported as connected; only the type switches between TYPE_WIFI
		// and TYPE_MOBILE.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	static File write(File file, String text) throws Exception {
		// Creates any missing parent folders; an existing file is overwritten, using the
		// platform's default charset.
		file.getParentFile().mkdirs();
		try (java.io.FileWriter w = new java.io.FileWriter(file)) {
			w.write(text);
		}
		return file;
	}

	/** name -> size (or "dir") of the entries the provider holds in path. */
	String children(String path) {
		// This is the same request the tests use for refresh and for the root query, except that
		// it uses NotifyMode.NOT_DO.
		Uri uri = FileRequest.buildUriWithExt(path, 1, 1, FileType.ALL, -1, null, NotifyMode.NOT_DO, false);
		// TreeMap sorts by name, so the string is stable: for example, a 4-byte a.txt and a 1-byte
		// b.txt give {a.txt=4, b.txt=1}.
		TreeMap<String, Object> result = new TreeMap<String, Object>();
		try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
			// A type of 0 is listed as "dir"; every other type shows its size as a Long.
			while (c.moveToNext())
				result.put(c.getString(c.getColumnIndexOrThrow("name")), c.getInt(c.getColumnIndexOrThrow("type")) == 0
						? "dir" : (Object) c.getLong(c.getColumnIndexOrThrow("size")));
		}
		return result.toString();
	}

	/** Waits until the event thread has run what is queued on it. */
	static void waitEvents() throws InterruptedException {
		CountDownLatch latch = new CountDownLatch(1);
		// A message posted behind everything already queued on KscService's looper runs only after
		// that work, so its countDown marks the queue drained; work that those messages post later
		// is not waited for.
		new Handler(KscService.getLooper()).post(latch::countDown);
		assertTrue(latch.await(10, TimeUnit.SECONDS));
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms for up to 15 s. An exception thrown by the condition propagates, and
		// running out of time fails with "timed out".
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/**
	 * Callback that stores the Result it receives and opens a one-shot latch; await fails if no
	 * answer arrives within 15 s, and a later done call would overwrite the stored result.
	 */
	static class Done extends ICallback.Stub {
		final CountDownLatch latch = new CountDownLatch(1);
		Result result;

		@Override
		public void done(Result r) {
			result = r;
			latch.countDown();
		}

		Result await() throws InterruptedException {
			assertTrue(latch.await(15, TimeUnit.SECONDS));
			return result;
		}
	}
}
