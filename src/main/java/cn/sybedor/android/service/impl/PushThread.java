/*
 * Daemon thread that keeps push updates flowing for the account of the owning push service. run
 * first obtains the push server URL and device id, then seeds the file and share cursors, storing
 * both in preferences. After that it loops, pulling push events and broadcasting each cursor that
 * changed. Each retry loop exits when interrupted, when running is cleared or when the network is
 * down. Failures are retried with a delay that doubles from 8 s up to a 30 min cap. stopThread
 * ends the thread, and start does nothing when the service has no API client.
 */
package cn.sybedor.android.service.impl;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.text.TextUtils;

import cn.sybedor.android.logging.Logger;
import cn.sybedor.android.sdk.api.ApiClient;
import cn.sybedor.android.sdk.api.ApiClient2;
import cn.sybedor.android.sdk.exception.SybedorApiException;
import cn.sybedor.android.sdk.exception.SybedorServerException;
import cn.sybedor.android.sdk.model.CommonData;
import cn.sybedor.android.sdk.model.PushMessage;
import cn.sybedor.android.sdk.model.PushType;
import cn.sybedor.android.service.Config;
import cn.sybedor.android.service.ConfigFactory;
import cn.sybedor.android.utils.NetworkUtils;
import cn.sybedor.android.utils.TimeUtils;

import java.util.zip.CRC32;

class PushThread extends Thread {
	/**
	 * Set by start and cleared by stopThread or when run ends; the loop checks read it inside
	 * synchronized(this).
	 */
	boolean running = false;
	/**
	 * Current retry delay in milliseconds: backoff doubles it before sleeping (4000 becomes 8000
	 * on the first failure), and resetDelay restores 4000.
	 */
	private long retryDelay = 4000L;

	final KscPushService service;
	
	PushThread(KscPushService service) {
		super("Push-Thread");
		this.service = service;
		setDaemon(true);
	}
	
	private CommonData loadServerInfo(ApiClient2 apiClient) {
		String cache = service.mPreferences.getString("serv_info", null);
	    String token = apiClient.getToken();
	    CRC32 crc = new CRC32(); 
	    crc.update(token.getBytes());
	    // The cache entry has the form "<crc>:<savedAtMillis>:<url>\n<device>". The prefix is the
	    // CRC32 of the current token, so an entry saved under another token never matches.
	    String key = String.valueOf(crc.getValue()) + ":";
	    CommonData info = null;
	    if(!TextUtils.isEmpty(cache) && cache.startsWith(key)){
	    	// Parse errors, such as a missing time field or a missing newline before the device
	    	// id, are swallowed, and the code falls through to the API call.
	    	try{
	    		String body = cache.substring(key.length());
	    		int index = body.indexOf(":");
	    		long timeout = Long.parseLong(body.substring(0, index));
	    		// cached server info is valid for one week
	    		if (TimeUtils.currentTime() - timeout <= 604800000L) {
			    	String[] items = body.substring(index + 1).split("\n");
			    	CommonData cached = new CommonData();
					cached.put("url", items[0]);
					cached.put("device", items[1]);
					info = cached;
					Logger.debug("PushService", "getPushServer info from cache");
	    		}
			}catch (Exception e) {}
	    }
	    if(info == null){
	    	info = apiClient.getPushServer();
	    	Logger.debug("PushService", "getPushServer info from api");
	    	if(info != null){
	    		// Only a non-null API answer is cached, stamped with the current time so the
	    		// one-week validity counts from now.
	    		cache = key + TimeUtils.currentTime() + ":"
	    				+ info.getString("url") + "\n" + info.getString("device");
	    		service.mPreferences.edit().putString("serv_info", cache).commit();
	    	}
	    }
		return info ;
	}

	private String getPreference(String key) {
		return service.mPreferences.getString(key, null);
	}

	private void putPreference(String key, String val) {
		SharedPreferences.Editor edit = service.mPreferences.edit();
		edit.putString(key, val);
		edit.commit();
	}
	
	/**
	 * Retries until a cursor is fetched or a stop condition hits. Returns null when stopped, and
	 * also when the account's auth is expired, because the fetch is then skipped and the loop
	 * exits at once.
	 */
	private String fetchCursor(boolean share) {
		String cursor = null;
		KscAccountService accountService = 
				(KscAccountService) service.mService.getSubService("account");
		resetDelay();
		while (true) {
			try {
				synchronized (this) {
					if (interrupted()
						|| !running
						|| service.mApi == null
						|| !NetworkUtils.isNetworkConnected(service.mService)) {
						break;
					}
				}
				if (!accountService.isAuthExpired(service.mAccount)) {
					// For a share cursor such as "abc-def", only "abc" is kept and stored.
					if(share){
						cursor = service.mApi.getShareDelta().cursor;
					}else{
						cursor = service.mApi.getDelta(null).cursor;
					}
					// share cursors are cut at the first '-'
					cursor = share ? cursor.substring(0, cursor.indexOf("-")) : cursor;
				}
			} catch (Exception e) {
				if (e instanceof InterruptedException) {
					break;
				}
				// Error code 240106 is reported to the account service as expired auth before
				// backing off.
				if (e instanceof SybedorApiException 
						&& ((SybedorApiException)e).getErrorCode() == 240106) {
					accountService.authExpired(service.mAccount);
				}
				backoff();
				Logger.warn("PushService", "Meet exception when init cursor.", e);
				continue;
			}
			break;
		}
		return cursor;
	}
	
	/**
	 * Makes one pull against the push server and handles the file and share cursors it returns. A
	 * cursor is stored and then broadcast only when it differs from the stored value; file cursors
	 * go out as type 1 and share cursors as type 0.
	 */
	private void pullPushEvents(int ptype) {
		String url = service.mUrl;
		String deviceid = service.mDeviceId;
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(deviceid))
			return;
		ApiClient api = ApiClient.getInstance(service.mService);
		PushMessage pushInfo = api.pullPush(url, ptype);
		if (pushInfo == null)
			return;
		PushType[] types = pushInfo.getTypes();
		if (types == null || types.length <= 0)
			return;
		// Becomes is_self in the broadcast: true when the push came from this same device id.
		final boolean IS_SENDER = TextUtils.equals(service.mDeviceId, pushInfo.getDeviceId());
		for (PushType type : types) {
			switch (type) {
				case file:
				{
					String cursor = pushInfo.getCursor(type);
					if (!TextUtils.equals(getPreference("file_cursor"), cursor)) {
						putPreference("file_cursor", cursor);
						sendPushBroadcast(1, cursor, false, IS_SENDER);
					}
					break;
				}
				case share:
				{
					String cursor = pushInfo.getCursor(type);
					if (!TextUtils.equals(getPreference("share_cursor"), cursor)) {
						putPreference("share_cursor", cursor);
						sendPushBroadcast(0, cursor, false, IS_SENDER);
					}
					break;
				}
				default: 
					break;
			}
		}
	}

	/**
	 * Returns false when server info can't be obtained or a missing cursor can't be fetched. The
	 * share cursor is fetched only once the file cursor is known, and cursors already in
	 * preferences are kept as they are.
	 */
	private boolean initCursors() {
		boolean res = true;
		if (TextUtils.isEmpty(service.mUrl)
				|| TextUtils.isEmpty(service.mDeviceId)) {
			CommonData data = fetchServerInfo();
			if (data == null) {
				return false;
			}
			service.mUrl = data.getString("url");
			service.mDeviceId = data.getString("device");
		}
		
		String cursorFile = getPreference("file_cursor");
		String cursorShare = getPreference("share_cursor");
		if (TextUtils.isEmpty(cursorFile)) {
			cursorFile = fetchCursor(false);
			if (cursorFile != null) {
				putPreference("file_cursor", cursorFile);
			}
			res = res && (cursorFile != null);
		}
		if (res && TextUtils.isEmpty(cursorShare)) {
			cursorShare = fetchCursor(true);
			if (cursorShare != null) {
				putPreference("share_cursor", cursorShare);
			}
			res = res && (cursorShare != null);
		}
		return res;
	}

	/**
	 * Same retry pattern as fetchCursor, but for the push server info. It returns null when
	 * stopped or when the account's auth is expired.
	 */
	private CommonData fetchServerInfo() {
		CommonData pullModel = null;
		KscAccountService accountService = 
				(KscAccountService) service.mService.getSubService("account");
		resetDelay();
		while (true) {
			try {
				synchronized (this) {
					if (interrupted()
						|| !running
						|| service.mApi == null
						|| !NetworkUtils.isNetworkConnected(service.mService)) {
						break;
					}
				}
				
				if (!accountService.isAuthExpired(service.mAccount)) {
					pullModel = loadServerInfo(service.mApi);
					if(pullModel == null){
						// A null answer is turned into an exception so that it is backed off and
						// retried like any other failure.
						throw new Exception("pullModel is emptry");
					}
				}
			} catch(SybedorServerException pE){
				// Server error 503504 retries at once with no sleep and no log entry; every other
				// server error backs off first.
				if(pE.getErrorCode() != 503504){
					backoff();
					Logger.warn("PushService", "Meet exception when init push server info.", pE);
				}
				continue;
			}catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				if (e instanceof SybedorApiException
					&& ((SybedorApiException)e).getErrorCode() == 240106) {
					accountService.authExpired(service.mAccount);
				}
				backoff();
				Logger.warn("PushService", "Meet exception when init push server info.", e);
				continue;
			}
			break;
		}
		return pullModel;
	}

	private void resetDelay() {
		retryDelay = 4000L;
	}
	
	/**
	 * An interruption during the sleep is swallowed here, which clears the interrupt flag. The
	 * loop still exits on its next check because stopThread has already cleared running.
	 */
	private void backoff() {
		try {
			retryDelay = Math.min(1800000L, retryDelay << 1);
			sleep(retryDelay);
		} catch (InterruptedException e) {}
	}
	
	/**
	 * Clears running under the same lock the loops use to read it, then interrupts to wake a
	 * thread sleeping in backoff.
	 */
	public synchronized void stopThread() {
		running = false;
		interrupt();
	}
	
	/**
	 * Reports the cursor twice: as an internal event through the host service, and as an app
	 * broadcast whose action is taken from the app config.
	 */
	public void sendPushBroadcast(int cursorType, String cursor, boolean isInit, boolean isSender) {
		if (service.mService != null) {
			Intent intent = new Intent("IPushService.PUSH");
			intent.putExtra("IKscService.ACCOUNT", service.mAccount);
			intent.putExtra("IPushService.CURSOR", cursor);
			intent.putExtra("IPushService.CURSOR_TYPE", cursorType);
			service.mService.sendEvent(service, intent);
			Config config = ConfigFactory.getConfig(service.mService);
			Intent brodIntent = new Intent(config.getAction("PUSH"));
			brodIntent.putExtra("cursor", cursor);
			brodIntent.putExtra("is_init", isInit);
			brodIntent.putExtra("is_self", isSender);
			brodIntent.putExtra("account", service.mAccount);
			brodIntent.putExtra("cursor_type", cursorType);
			service.mService.sendBroadcast(brodIntent);
		}
	}
	
	public synchronized boolean isStopped() {
		return !running;
	}
	
	@Override
	public void run() {		
		Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
		if(!initCursors()){
			running = false;
			return ;
		}
		resetDelay();
		KscAccountService accountService = 
				(KscAccountService) service.mService.getSubService("account");
		
		while (true) {
			try {
				synchronized (this) {
					if (interrupted() || !running 
							|| TextUtils.isEmpty(service.mDeviceId)
							|| TextUtils.isEmpty(service.mUrl)
							|| !NetworkUtils.isNetworkConnected(service.mService)) {
						break;
					}
				}
				
				// Expired auth ends the thread instead of waiting and retrying.
				if (accountService.isAuthExpired(service.mAccount)) {
					break;
				}
				pullPushEvents(960000);
				// A successful pull resets the delay, so the next failure starts again at 8 s.
				resetDelay();
			} catch (Exception e) {
				if (e instanceof InterruptedException) {
					break;
				}
				if (e instanceof SybedorApiException
					&& ((SybedorApiException)e).getErrorCode() == 240106) {
					accountService.authExpired(service.mAccount);
				}
				backoff();
				Logger.warn("PushService", "Meet exception when getPush.", e);
			}
		}
		// Reached on every exit from the loop, so isStopped turns true once run finishes; a failed
		// initCursors clears it too.
		running = false;
	}
	
	@Override
	public void start() {
		// Without an API client the thread is never started and running stays false.
		if(service.mApi != null){
			running = true;
			super.start();
		}
	}
}
