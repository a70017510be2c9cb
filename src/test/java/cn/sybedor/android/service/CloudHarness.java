package cn.sybedor.android.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cn.norvavio.livespace.R;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.Result;
import cn.sybedor.service.ServiceHolder;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import cloudserver.CloudServer;

/** The stand-in cloud server and KscService, with a ServiceHolder bound to it. */
public class CloudHarness {
	final Application app = RuntimeEnvironment.getApplication();
	final Intent bind = new Intent(app, KscService.class).setAction("bindServiceManager");
	CloudServer server;
	ServiceController<KscService> controller;
	KscService service;
	public ServiceHolder holder;

	public CloudHarness(File serverRoot) throws Exception {
		server = startServer(serverRoot);
		try {
			controller = Robolectric.buildService(KscService.class).create();
			service = controller.get();
			shadowOf(app).setComponentNameAndServiceForBindService(
					new ComponentName(app, KscService.class), service.onBind(bind));
			holder = new ServiceHolder(app);
			holder.bind();
			shadowOf(Looper.getMainLooper()).idle();
			waitEvents();
		} catch (Exception | Error e) {
			server.stop();
			throw e;
		}
	}

	/** Other builds on this machine may hold the server's port for a while. */
	static CloudServer startServer(File root) throws Exception {
		for (int tries = 0;; tries++) {
			try {
				int port = Uri.parse(RuntimeEnvironment.getApplication()
						.getString(R.string.sybedor_api_server)).getPort();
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

	public void close() throws InterruptedException {
		CountDownLatch api = new CountDownLatch(1);
		service.runOnApiThread(api::countDown);
		api.await(10, TimeUnit.SECONDS);
		waitEvents();
		controller.destroy();
		server.stop();
	}

	/** Signs alice in through the account binder and makes her current. */
	public void signIn() throws Exception {
		Done done = new Done();
		holder.getAccountService().login("alice", "alice-pass", true, done);
		assertTrue(done.await().getError() == null);
		waitEvents();
	}

	/** Waits until the event thread has run what is queued on it. */
	static void waitEvents() throws InterruptedException {
		CountDownLatch latch = new CountDownLatch(1);
		new Handler(KscService.getLooper()).post(latch::countDown);
		assertTrue(latch.await(10, TimeUnit.SECONDS));
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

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
