/*
 * Drives long-poll push for one account on a shared background looper. MSG_START loads the
 * account's preferences, gets the push URL and device from a cache or the API, and seeds the file
 * and share cursors, then posts MSG_NEXT_TRY. That message submits a PushWorker to a cached pool;
 * the worker long-polls and on exit posts MSG_NEXT_TRY again, and a 12-minute delayed MSG_NEXT_TRY
 * acts as a fallback. The looper and the worker threads share running, pushUrl, pushDevice,
 * threadCount and retryDelayMs, and stopPushing resets them through StopPushTask.
 */
package cn.sybedor.android.service.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.sybedor.android.logging.Logger;
import cn.sybedor.android.sdk.api.ApiClient;
import cn.sybedor.android.sdk.api.ApiClient2;
import cn.sybedor.android.sdk.exception.SybedorApiException;
import cn.sybedor.android.sdk.model.CommonData;
import cn.sybedor.android.sdk.model.CursorType;
import cn.sybedor.android.sdk.model.PushResult;
import cn.sybedor.android.service.Config;
import cn.sybedor.android.service.ConfigFactory;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.utils.NetworkUtils;
import cn.sybedor.android.utils.TimeUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

public class StablePushHandler extends Handler {

	/**
	 * One HandlerThread is shared by every instance, and ensureLooper recreates it if it has died.
	 */
	private static HandlerThread daemonThread;

	static final int MSG_START = 1;
	static final int MSG_NEXT_TRY = 2;
	static final int MSG_RESTART = 3;

	ExecutorService pushExecutor;

	final KscService service;
	private final StablePushService stablePushService;
	final KscAccountService accountService;

	final AtomicInteger threadCount;
	/**
	 * Workers and retry loops check this flag, and clearing it makes them stop at their next
	 * check.
	 */
	volatile boolean running;

	/**
	 * Holds the elapsedRealtime value at which the latest worker was started, which the 12-minute
	 * rule for a second worker uses.
	 */
	long lastPushTime;

	/**
	 * These per-account preferences are set by prepareAccount and hold the server info cache plus
	 * the file_cursor and share_cursor values.
	 */
	private SharedPreferences prefs;
	String pushUrl, pushDevice;

	/**
	 * This is the backoff base; sleepBeforeRetry doubles it before each sleep, so the first wait
	 * is 8 s.
	 */
	private long retryDelayMs = 4000;

	public StablePushHandler(KscService service) {
		// All messages run on the shared daemon looper, not on the caller's thread.
		super(ensureLooper());
		this.service = service;
		this.stablePushService = (StablePushService) service
				.getSubService("stable_push");
		this.accountService = (KscAccountService) service
				.getSubService("account");
		threadCount = new AtomicInteger(0);
		running = false;
	}

	private CommonData getPushServerInfo(ApiClient2 api) throws Exception {
		final String INFO_PRE = "serv_info";

		String info = prefs.getString(INFO_PRE, null);
		CommonData pullModel = null;
		String username = api.getUserName();

		CRC32 crc = new CRC32();
		crc.update(username.getBytes());
		// The cache entry is prefixed with the CRC32 of the user name, so another user's cached
		// server is ignored; the stored form is crc:savedTime:url, a newline, then device.
		final String valueKey = String.valueOf(crc.getValue()) + ":";

		if (!TextUtils.isEmpty(info) && info.startsWith(valueKey)) {
			try {
				String serv = info.substring(valueKey.length());

				// Any parse failure, such as a missing colon or fewer than two lines, lands in the
				// catch and falls back to the API.
				int dataIndex = serv.indexOf(":");
				long oldTime = Long.parseLong(serv.substring(0, dataIndex));
				// A week is 604,800,000 ms, which still fits in an int.
				long currentTime = TimeUtils.currentTimeMillis();

				// don't use the value if older then 7 days
				if (currentTime - oldTime <= 1000 * 60 * 60 * 24 * 7) {
					serv = serv.substring(dataIndex + 1);
					String[] datas = serv.split("\n");
					pullModel = new CommonData();
					pullModel.put("url", datas[0]);
					pullModel.put("device", datas[1]);
					Logger.debug("StablePushThread", "getPushServer info from cache");
				}
			} catch (Exception e) {
				pullModel = null;
			}
		}
		if (pullModel == null) {
			// A null from the API is returned as it is and nothing is cached; pullPushServerInfo
			// then treats it as an error and retries.
			pullModel = api.requestPushServer();
			Logger.debug("StablePushThread", "getPushServer info from api");
			if (pullModel != null)
				prefs.edit()
						.putString(
								INFO_PRE,
								valueKey
										+ TimeUtils.currentTimeMillis()
										+ ":"
										+ pullModel.getString("url")
										+ "\n"
										+ pullModel
												.getString("device")).commit();
		}
		return pullModel;
	}

	/**
	 * Fetches the current file or share cursor, retrying with backoff on errors. It returns null
	 * when stopped, interrupted, offline, without an API client, or when auth has expired.
	 */
	private String initCursor(String account, boolean isShare) {
		String cursor = null;

		resetRetryDelay();

		while (true) {
			try {
				ApiClient2 api = accountService.getApi(account);
				// This check runs under the handler's lock, the same lock PushWorker uses for its
				// readiness check.
				synchronized (this) {
					if (Thread.interrupted() || !running || null == api
							|| !NetworkUtils.isNetworkAvailable(service))
						break;
				}

				if (!accountService.isAuthExpired(account)) {
					if (isShare) {
						cursor = api.getShares().cursor;
					} else {
						cursor = api.getFiles(null).cursor;
					}
					if (isShare) {
						// Share cursors keep only the part before the first '-', so abc-12 becomes
						// abc.
						int index = cursor.indexOf("-");
						cursor = cursor.substring(0, index);
					}
				}
				break;
			} catch (InterruptedException ie) {
				// do nothing
				break;
			} catch (Exception e) {
				// Error code 240106 marks the account's auth as expired; the next pass then exits
				// with a null cursor.
				if(e instanceof SybedorApiException && 
						((SybedorApiException)e).getErrorCode() == 240106){
					// auth exprired
					accountService.authExpired(account);
				}
				Logger.warn("StablePushThread", "Meet exception when init cursor.", e);
				if (!sleepBeforeRetry())
					break;
			}
		}
		return cursor;
	}

	/**
	 * Called from PushWorker threads, this long-polls pushUrl. For each reported type whose cursor
	 * differs from the stored one, it sends a push event and then stores the new cursor. It
	 * returns quietly when the URL or device is unset or when the poll yields nothing.
	 */
	void checkCursorChanges(String account, int timeoutSec) throws Exception {
		// Local copies keep the URL and device fixed for this poll even if prepareAccount replaces
		// them meanwhile.
		final String pushUrl = this.pushUrl;
		final String pushDevice = this.pushDevice;
		if (TextUtils.isEmpty(pushUrl) || TextUtils.isEmpty(pushDevice))
			return;

		PushResult cursor = ApiClient.getInstance(service).pollPush(pushUrl, timeoutSec);
		if (cursor == null)
			return;
		CursorType[] types = cursor.getTypes();
		if (types == null || types.length <= 0)
			return;

		// isSelfPush is true when the reported device equals this handler's push device.
		boolean isSelfPush = TextUtils.equals(this.pushDevice, cursor.getDevice());

		for (CursorType type : types) {
			switch (type) {
			case file:
				String newCursor = cursor.getCursor(CursorType.file);
				String oldCursor = getCursor("file_cursor");
				if (!TextUtils.equals(oldCursor, newCursor)) {
					// Type 1 is the file cursor and type 0, below, is the share cursor; the event
					// goes out before the new cursor is saved.
					sendPushEvent(account,
							1, oldCursor,
							newCursor, isSelfPush);
					saveCursor("file_cursor", newCursor);
				}
				break;
			case share:
				newCursor = cursor.getCursor(CursorType.share);
				oldCursor = getCursor("share_cursor");
				if (!TextUtils.equals(oldCursor, newCursor)) {
					sendPushEvent(account,
							0,
							oldCursor, newCursor, isSelfPush);
					saveCursor("share_cursor", newCursor);
				}
				break;
			}
		}
	}

	/**
	 * Both cursor helpers do nothing, or return null, until prepareAccount has set prefs.
	 */
	private void saveCursor(String type, String cursor) {
		if (null != prefs) {
			Editor editor = prefs.edit();
			editor.putString(type, cursor);
			editor.commit();
		}
	}

	private String getCursor(String type) {
		String cursor = null;
		if (null != prefs) {
			cursor = prefs.getString(type, null);
		}
		return cursor;
	}

	final void resetRetryDelay() {
		retryDelayMs = 4000;
	}

	/**
	 * Runs on the looper. It loads the account's preferences, gets the push server info, then
	 * seeds any missing cursor, file first. The share cursor is fetched only if the file step
	 * succeeded, and success needs every missing cursor to be obtained.
	 */
	private boolean prepareAccount(String account) {
		boolean success = false;

		prefs = service.getSharedPreferences(account, Context.MODE_PRIVATE);

		CommonData pullModel = pullPushServerInfo(account);
		if (null != pullModel) {
			success = true;

			pushUrl = pullModel.getString("url");
			pushDevice = pullModel.getString("device");
			String cursor;
			cursor = getCursor("file_cursor");
			String shareCursor = getCursor("share_cursor");
			if (TextUtils.isEmpty(cursor)) {
				cursor = initCursor(account, false);
				if (null != cursor) {
					saveCursor("file_cursor", cursor);
				}
				success = success && (cursor != null);
			}

			if (success && TextUtils.isEmpty(shareCursor)) {
				cursor = initCursor(account, true);
				if (null != cursor) {
					saveCursor("share_cursor", cursor);
				}
				success = success && (cursor != null);
			}
		}
		return success;
	}

	/**
	 * Loops until it gets server info, backing off after each failure. It returns null without
	 * retrying when not running, offline, without an API client or with expired auth, or when a
	 * backoff sleep is interrupted.
	 */
	private CommonData pullPushServerInfo(String account) {
		resetRetryDelay();
		while (true) {
			try {
				ApiClient2 api = accountService.getApi(account);
				if(running && null != api
						&& NetworkUtils.isNetworkAvailable(service)
						&& !accountService.isAuthExpired(account)){
					CommonData pullModel = getPushServerInfo(api);
					if (pullModel != null) {
						resetRetryDelay();
						return pullModel;
					}
					// Turning a null result into an exception sends it through the same backoff
					// path.
					throw new Exception("pullModel is emptry");
				}
				return null;
			} catch (InterruptedException ie) {
				// do nothing
				return null;
			} catch (Exception e) {
				if(e instanceof SybedorApiException && 
						((SybedorApiException)e).getErrorCode() == 240106){
					// auth exprired
					accountService.authExpired(account);
				}
				Logger.warn("StablePushThread", "Meet exception when init push server info.", e);
				if (!sleepBeforeRetry()) {
					return null;
				}
			}
		}
	}

	/**
	 * Doubles the delay up to a 30-minute cap, then sleeps: 8 s, 16 s, 32 s, and the ninth
	 * doubling's 2,048,000 ms is capped to 1,800,000 ms. It returns false if the sleep is
	 * interrupted, and callers treat that as a stop.
	 */
	final boolean sleepBeforeRetry() {
		boolean ret = true;
		try {
			retryDelayMs = Math.min(30 * 60 * 1000, retryDelayMs << 1);
			Thread.sleep(retryDelayMs);
		} catch (InterruptedException e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Static and synchronized so that concurrent constructors share one live background-priority
	 * daemon thread.
	 */
	private static synchronized Looper ensureLooper() {
		if (daemonThread == null || !daemonThread.isAlive()) {
			daemonThread = new HandlerThread("Push Daemon",
					Process.THREAD_PRIORITY_BACKGROUND);
			daemonThread.setDaemon(true);
			daemonThread.start();
		}
		return daemonThread.getLooper();
	}

	/**
	 * Make the push thread stop loop. The push thread may not stop immediately.
	 */
	public void stopPushing() {
		postAtFrontOfQueue(new StopPushTask(this));
	}

	public void requestPush(String account) {
		obtainMessage(MSG_START, account).sendToTarget();
	}

	/**
	 * Publishes a cursor change twice. The first is an IPushService.PUSH event sent to
	 * stablePushService through the service. The second is a broadcast on the configured PUSH
	 * action carrying the old and new cursor, the self flag, the account and the type.
	 */
	public void sendPushEvent(String account, int type, String oldCursor,
			String newCursor, boolean sync) {

		if (null == service)
			return;

		Intent eventModel = new Intent("IPushService.PUSH");
		eventModel.putExtra("IKscService.ACCOUNT", account);
		eventModel.putExtra("IPushService.CURSOR", newCursor);
		eventModel.putExtra("IPushService.CURSOR_TYPE", type);
		service.sendEvent(stablePushService, eventModel);

		Config config = ConfigFactory.getConfig(service);
		final Intent intent = new Intent(config.getAction("PUSH"));
		intent.putExtra("cursor", newCursor);
		intent.putExtra("oldCursor", oldCursor);
		intent.putExtra("is_self", sync);
		intent.putExtra("account", account);
		intent.putExtra("cursor_type", type);
		service.sendBroadcast(intent);
	}

	public boolean isStopped() {
		return !running;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_START:
			// A start while running is ignored. running is set before prepareAccount because its
			// retry loops give up when the flag is false.
			if (!running) {
				String account = (String) msg.obj;
				if (!TextUtils.isEmpty(account)) {
					running = true;
					// prepareAccount can block this looper during long backoff waits.
					if (prepareAccount(account)) {
						Logger.error("StablePushThread", "push thread count to 0");
						threadCount.set(0);
						lastPushTime = 0;
						obtainMessage(MSG_NEXT_TRY, account)
								.sendToTarget();
					} else
						running = false;
				}
			}
			break;
		case MSG_NEXT_TRY:
			long current = SystemClock.elapsedRealtime();
			int count = threadCount.get();
			Logger.debug("StablePushThread", "push thread count=" + count);
			// The count goes negative when StopPushTask zeroes it while workers are still running
			// and those workers later decrement it.
			if (count < 0) {
				threadCount.set(0);
				count = 0;
			}
			// start a new worker when none is running, or when the only one has run for 12 minutes
			if (count == 0 || (count == 1 &&
					current - lastPushTime >= 12 * 60 * 1000)) {
				// Drops pending tries, then re-posts one 12 minutes ahead as a fallback in case no
				// worker posts one.
				removeMessages(MSG_NEXT_TRY);
				String account = (String) msg.obj;
				// An empty account stops pushing.
				if (TextUtils.isEmpty(account)) {
					running = false;
					break;
				}
				if (pushExecutor == null) {
					pushExecutor = Executors.newCachedThreadPool();
				}
				threadCount.incrementAndGet();
				lastPushTime = current;
				Logger.debug("StablePushThread", "Start push work. threadCount=" + count
						+ threadCount + ", current=" + current);
				pushExecutor.submit(new PushWorker(this, account));
				sendMessageDelayed(
						obtainMessage(MSG_NEXT_TRY, account),
						12 * 60 * 1000);
			}
			break;
		case MSG_RESTART:
			// Clears pending tries and restarts the cycle at once with the given account.
			removeMessages(MSG_NEXT_TRY);
			removeMessages(MSG_RESTART);
			obtainMessage(MSG_NEXT_TRY, msg.obj).sendToTarget();
			break;
		default:
			super.handleMessage(msg);
			break;
		}
	}
}
