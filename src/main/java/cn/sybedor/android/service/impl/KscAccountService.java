/*
 * Manages the service's accounts behind the IAccountService binder interface. It logs accounts in
 * through ApiClient2 and keeps one client per lower-cased account name in mApis, and it stores
 * tokens and profile data as KssUser rows through the content resolver. Remote calls that need
 * network work are posted to the host KscService's API thread as task objects, which reach
 * doApiAction and then handleApiAction. Expired authorizations are tracked in mExpiredAccounts:
 * authExpired marks an account, handleExpiredAccount tries one token refresh, and a failed refresh
 * notifies the expiry listeners. The lifecycle runs onCreate (listener lists, event and receiver
 * registration), then onStart, which rebuilds clients from stored rows and schedules the token
 * check, and onDestroy undoes onCreate.
 */
package cn.sybedor.android.service.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.sybedor.android.provider.KssUser;
import cn.sybedor.android.sdk.OnAccessTokenListener;
import cn.sybedor.android.sdk.api.ApiClient2;
import cn.sybedor.android.sdk.api.ThirdPartType;
import cn.sybedor.android.sdk.api.ThirdPartTypes;
import cn.sybedor.android.sdk.exception.ApiError;
import cn.sybedor.android.sdk.exception.ApiInitException;
import cn.sybedor.android.sdk.exception.SybedorApiException;
import cn.sybedor.android.sdk.model.SybedorUser;
import cn.sybedor.android.sdk.model.SessionArray;
import cn.sybedor.android.sdk.model.SessionInfo;
import cn.sybedor.android.sdk.model.TokenArray;
import cn.sybedor.android.sdk.oauth.OAuthSession;
import cn.sybedor.android.sdk.oauth.OAuthToken;
import cn.sybedor.android.sdk.oauth.ServerRoot;
import cn.sybedor.android.sdk.oauth.TokenSession;
import cn.sybedor.android.service.ConfigFactory;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.SubService;
import cn.sybedor.android.service.aidl.IAccountListener;
import cn.sybedor.android.service.aidl.IAccountService;
import cn.sybedor.android.service.aidl.IAuthExpiredListener;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.Result;
import cn.sybedor.android.service.aidl.UserInfo;
import cn.sybedor.android.utils.NetworkUtils;
import cn.sybedor.android.utils.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.util.LangUtils;

/**
 * Most entry points lower-case the account name before using it as a map or row key. getApi,
 * getUnexpiredApi, isLogined, getUserInfo and getUserSession use the name exactly as given.
 */
public class KscAccountService extends IAccountService.Stub implements SubService {
	protected static final String LOG_TAG = "KscAccountService";

	private static final String PREF_NAME = "kss_account_serv";
	/**
	 * setCurrentAccount and getCurrentAccount write the literal "current_account" rather than this
	 * constant, so changing the constant alone changes nothing.
	 */
	private static final String PREF_KEY_CURRENT_ACCOUNT = "current_account";

	private final SharedPreferences mPreferences;
	/**
	 * The same action string names the alarm broadcast set in checkTokenTime and the internal
	 * event that onReceiveEvent routes to checkToken.
	 */
	private static final String BROADCAST_CHECK_TOKEN = "IAccountService.CHECK_TOKEN";
	/**
	 * 604800000 ms is seven days. checkToken only queues a check for a token whose token_time is
	 * at least this old, and checkTokenTime schedules the next check this long after the oldest
	 * token.
	 */
	private static final long RELOGIN_DUR = 604800000L;
	/**
	 * 300000 ms is five minutes. While mLatestCheckTime is -1, now minus -1 is far above this
	 * window, so the first checkTokenTime call always goes on.
	 */
	private static final long CHECK_DUR = 300000L;
	/**
	 * Smallest token_time over the stored user rows, or -1 when no row is known. checkTokenTime
	 * does nothing while this is negative.
	 */
	private long mOldestTokenTime = -1;
	private long mLatestCheckTime = -1;

	/**
	 * Registered for BROADCAST_CHECK_TOKEN in onCreate and unregistered in onDestroy.
	 */
	private final BroadcastReceiver mReceiver = new AccountReceiver(this);

	/**
	 * Bundle keys read by handleApiAction. bindMobile, bindAccount and deleteSessions write the
	 * same text as literals, so both sides must stay equal.
	 */
	private static final String EXTRA_EMAIL = "KscAccountService.EMAIL";
	private static final String EXTRA_MOBILE = "KscAccountService.MOBILE";
	private static final String EXTRA_PASSWORD = "KscAccountService.PASSWORD";
	private static final String EXTRA_CODE = "KscAccountService.CODE";
	private static final String EXTRA_DELETE_SELF = "KscAccountService.DELETE_SELF";
	private static final String EXTRA_DELETE_OPEN_API = "KscAccountService.DELETE_OPEN_API";
	private static final String EXTRA_DELETE_API = "KscAccountService.DELETE_API";

	/**
	 * Action ids that handleApiAction switches on.
	 */
	static final int ACTION_UPDATE_ACCOUNT_INFO = 0;
	static final int ACTION_CHECK_IN = 1;
	static final int ACTION_BIND_EMAIL = 2;
	static final int ACTION_BIND_MOBILE = 3;
	static final int ACTION_DELETE_SESSIONS = 4;
	static final int ACTION_ASSIGN_TOKEN = 5;

	/**
	 * Maps account name to its ApiClient2. An entry's presence is what isLogined and doApiAction
	 * treat as logged in. Writers change it under the lock on this.
	 */
	private final HashMap mApis;
	/**
	 * Maps account name to Boolean. false means expiry was reported but not yet handled. true
	 * means handleExpiredAccount has claimed it, and the entry stays true if the refresh fails. No
	 * entry means not expired. This map is locked on itself in the expiry paths, and on this in
	 * login and logout.
	 */
	private final HashMap mExpiredAccounts;
	/**
	 * Created in onCreate, and killed and set to null in onDestroy, so the regist and unregist
	 * calls only work between the two.
	 */
	private RemoteCallbackList mExpiredListeners;
	private RemoteCallbackList mAccountListeners;
	final ContentResolver mResolver;
	final KscService mService;

	/**
	 * Only the resolver and preferences are captured here. Listener lists wait for onCreate and
	 * clients wait for onStart.
	 */
	public KscAccountService(KscService service) {
		mService = service;
		mResolver = service.getContentResolver();
		mPreferences = service.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		mApis = new HashMap();
		mExpiredAccounts = new HashMap();
	}

	/**
	 * Returns a session without an access token, which login and register flows fill through
	 * ApiClient2.
	 */
	private OAuthSession generateEmptySession() {
		OAuthSession session = ConfigFactory.getConfig(mService)
				.generateEmptySession();
		return session;
	}

	/**
	 * The open-API flag runs the token pass and the API flag runs the session pass, and the int
	 * result is their total, e.g. 3 tokens plus 2 sessions gives 5. If either pass throws, the
	 * result is left unset and the exception goes up to doApiAction.
	 */
	private void doDeleteSessions(ApiClient2 api, String account,
			boolean deleteSelf, boolean deleteOpenApi, boolean deleteApi,
			Result result) throws Exception {
		int deleteCount = 0;
		if (deleteOpenApi) {
			deleteCount += doDeleteApiSessions(api, account, deleteSelf);
		}
		if (deleteApi) {
			deleteCount += doDeleteApiSessions(api, account);
		}

		result.setIntResult(deleteCount);
	}

	/**
	 * Pages through sessions 100 at a time, starting with the cursor "None" and then using each
	 * page's mLatestTime. Every listed session is deleted. With 250 sessions the pages are 100,
	 * 100 and 50, and the loop stops after the 50. A null reply or null list ends the loop with
	 * nothing deleted.
	 */
	private int doDeleteApiSessions(ApiClient2 api, String account)
			throws Exception {
		int count = 0;
		int itemCount = 0;
		String lastTime = "None";
		do {
			SessionArray token = api.listSessions(lastTime, String.valueOf(100));
			itemCount = 0;
			if ((null != token) && (null != token.mSessionInfos)) {
				lastTime = token.mLatestTime;
				List list = token.mSessionInfos;
				itemCount = list.size();
				for (int i = 0; i < itemCount; ++i) {
					SessionInfo session = (SessionInfo) list.get(i);
					api.deleteSession(session.mSID);
					++count;
				}
			}
		} while (itemCount >= 100);
		return count;
	}

	/**
	 * Pages through tokens by numeric offset 0, 100, 200 and so on, and deletes each token. When
	 * deleteSelf is false, a token equal to the stored session's element 2 is skipped. Paging goes
	 * on while a page held 100 items, counting skipped ones. The returned count is tokens actually
	 * deleted.
	 */
	private int doDeleteApiSessions(ApiClient2 api, String account,
			boolean deleteSelf) throws Exception {
		KssUser user = KssUser.getUser(mResolver, account);
		// getUser must return a row here. Element 2 of the stored session array is the value
		// listed tokens are compared against.
		String selfSession = user.getUserSession()[2];

		int count = 0;
		int itemCount = 0;
		int offset = 0;
		do {
			TokenArray token = api.listTokens(String.valueOf(offset), String.valueOf(100));
			itemCount = 0;
			if (null != token) {
				List list = token.getList();
				itemCount = list == null ? 0 : list.size();
				for (int i = 0; i < itemCount; ++i) {
					String obj = (String) list.get(i);
					if (!deleteSelf) {
						if (TextUtils.equals(obj, selfSession))
							continue;
					}
					api.deleteToken(obj);
					++count;
				}
			}
			offset += 100;
		} while (itemCount >= 100);

		return count;
	}

	/**
	 * Success leaves the result with neither a value nor an error, and failures propagate to
	 * doApiAction.
	 */
	private void doBindEmail(ApiClient2 api, String email, String password,
			Result result) throws Exception {
		api.bindEmail(email, password);
	}

	private void doBindMobile(ApiClient2 api, String mobile, String password,
			String code, Result result) throws Exception {
		api.bindMobile(mobile, password, code);
	}

	/**
	 * After check-in succeeds, a profile refresh is queued with no callback so the stored user
	 * info catches up.
	 */
	private void doCheckIn(ApiClient2 api, String account, Result result)
			throws Exception {
		result.setParcelableResult(api.checkIn());
		updateUserInfo(account, null);
	}

	private void doAssignToken(ApiClient2 api, Result result) throws Exception {
		result.setParcelableResult(api.assignToken(false, false));
	}

	/**
	 * A null bundle reads as null strings and false flags. An id not listed leaves the result
	 * empty, which the callback still receives.
	 */
	private void handleApiAction(int actionId, ApiClient2 api, String account,
			Bundle bundle, Result result) throws Exception {
		switch (actionId) {
		case ACTION_BIND_MOBILE:
			String mobile = bundle == null ? null : bundle
					.getString(EXTRA_MOBILE);
			String password = bundle == null ? null : bundle
					.getString(EXTRA_PASSWORD);
			String code = bundle == null ? null : bundle.getString(EXTRA_CODE);
			doBindMobile(api, mobile, password, code, result);
			break;
		case ACTION_BIND_EMAIL:
			String email = bundle == null ? null : bundle
					.getString(EXTRA_EMAIL);
			String password2 = bundle == null ? null : bundle
					.getString(EXTRA_PASSWORD);
			doBindEmail(api, email, password2, result);
			break;
		case ACTION_CHECK_IN:
			doCheckIn(api, account, result);
			break;
		case ACTION_DELETE_SESSIONS:
			boolean deleteSelf = bundle == null ? false : bundle
					.getBoolean(EXTRA_DELETE_SELF);
			boolean deleteApi = bundle == null ? false : bundle
					.getBoolean(EXTRA_DELETE_API);
			boolean deleteOpenApi = bundle == null ? false : bundle
					.getBoolean(EXTRA_DELETE_OPEN_API);
			doDeleteSessions(api, account, deleteSelf, deleteOpenApi,
					deleteApi, result);
			break;
		case ACTION_UPDATE_ACCOUNT_INFO:
			doUpdateUserInfo(api, account, result);
			break;
		case ACTION_ASSIGN_TOKEN:
			doAssignToken(api, result);
		}
	}

	/**
	 * Synchronized on this, the lock that login, logout, delete and initAccount hold while
	 * changing mApis.
	 */
	public synchronized ApiClient2 getApi(String account) {
		return (ApiClient2) mApis.get(account);
	}

	/**
	 * Returns null for an account in either expiry state, even though its client still exists.
	 */
	public synchronized ApiClient2 getUnexpiredApi(String account) {
		Boolean expired = (Boolean) mExpiredAccounts.get(account);
		if (expired != null) {
			return null;
		}
		return (ApiClient2) mApis.get(account);
	}

	/**
	 * The finally block puts the stored info into the result whenever the row was loaded. If
	 * getAccountInfo throws or returns null, the caller therefore gets the old info together with
	 * the error.
	 */
	private void doUpdateUserInfo(ApiClient2 api, String account, Result result)
			throws Exception {
		KssUser user = null;
		try {
			user = KssUser.getUser(mResolver, account);
			SybedorUser info = api.getAccountInfo();
			if (info != null) {
				user.setInfo(info);
				user.commitChange(mResolver);
			} else {
				throw new RuntimeException("Data not return with unknow reason.");
			}
		} finally {
			if (user != null) {
				result.setParcelableResult(user.getInfo());
			}
		}
	}

	/**
	 * Only a false entry proceeds. It is flipped to true under the map lock, so a second task for
	 * the same expiry returns at once. Trace: authExpired puts false, this sets true, and a
	 * successful refresh removes the entry. A failed refresh keeps true and calls
	 * onAccountExpired, and later calls stay silent until login, logout, delete or initAccount
	 * removes the entry.
	 */
	final void handleExpiredAccount(String account) {
		synchronized (mExpiredAccounts) {
			Boolean hasCheck = (Boolean) mExpiredAccounts.get(account);
			if (hasCheck != null) {
				if (hasCheck.booleanValue()) {
					return;
				}
			} else {
				return;
			}
			mExpiredAccounts.put(account, Boolean.valueOf(true));
		}

		ApiClient2 api = getApi(account);
		// With no client, no session, or a session that cannot refresh, listeners are told at once
		// and the entry stays true.
		if ((api == null) || (api.getSession() == null)
				|| (!api.getSession().canRefresh())) {
			onAccountExpired(account);
			return;
		}

		try {
			api.refreshToken();

			synchronized (mExpiredAccounts) {
				mExpiredAccounts.remove(account);
			}
			updateUserInfo(account, null);
		} catch (Exception e) {
			onAccountExpired(account);
		}
	}

	/**
	 * The first row seeds the minimum and later rows lower it, e.g. token times 500, 200, 900 give
	 * 200. An empty table leaves -1, which turns the scheduled check off.
	 */
	final void updateOldestTokenTime() {
		Cursor cursor = null;
		long oldTokenTime = -1;
		try {
			cursor = mResolver.query(KssUser.getContentUri(), null, null, null,
					null);
			cursor.moveToFirst();
			for (; !(cursor.isAfterLast()); cursor.moveToNext()) {
				KssUser user = new KssUser(cursor);
				long tokenTime = user.getLong("token_time");
				if (oldTokenTime >= 0) {
					tokenTime = Math.min(oldTokenTime, tokenTime);
				}
				oldTokenTime = tokenTime;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		this.mOldestTokenTime = oldTokenTime;
	}

	/**
	 * Runs only for accounts with a client, and only when the network is up. A token 10 days old
	 * passes the seven-day test and gets a CheckTokenTask on the API thread. A 3-day-old token, a
	 * negative token_time or a missing row is skipped.
	 */
	private void checkToken() {
		String[] account = getAccountNames();
		if ((account == null) || (account.length <= 0)
				|| (!(NetworkUtils.isNetworkAvailable(this.mService)))) {
			return;
		}

		long now = TimeUtils.currentTime();
		int i = 0;
		for (int len = account.length; i < len; ++i) {
			String acct = account[i];
			KssUser user = KssUser.getUser(this.mResolver, acct);
			if (user == null) {
				continue;
			}
			long tokenTime = user.getLong("token_time");
			if ((tokenTime < 0) || (tokenTime + RELOGIN_DUR > now)) {
				continue;
			}
			this.mService.runOnApiThread(new CheckTokenTask(this, acct, user));
		}
	}

	/**
	 * If the oldest token is not yet due, one alarm is set for when it turns seven days old, e.g.
	 * a 2-day-old token gives an alarm in 5 days. If it is already due, the CHECK_TOKEN event is
	 * sent now instead.
	 */
	final void checkTokenTime() {
		if (mOldestTokenTime < 0)
			return;

		long now = TimeUtils.currentTime();
		if (Math.abs(now - mLatestCheckTime) < CHECK_DUR)
			return;

		long checkTime = mOldestTokenTime + RELOGIN_DUR;
		if (checkTime > now) {
			AlarmManager am = (AlarmManager) mService
					.getSystemService(Context.ALARM_SERVICE);
			// AlarmManager.ELAPSED_REALTIME expects a time on the elapsedRealtime base, so the
			// wall-clock delay checkTime minus now is added to it. This alarm type does not wake a
			// sleeping device.
			long atElapsed = checkTime - TimeUtils.currentTime()
					+ SystemClock.elapsedRealtime();
			String pkg = mService.getPackageName();
			// The same request code with FLAG_CANCEL_CURRENT replaces any earlier alarm from this
			// package, so at most one check is pending.
			int code = (BROADCAST_CHECK_TOKEN + pkg).hashCode();

			Intent intent = new Intent(BROADCAST_CHECK_TOKEN);
			intent.putExtra("IKscService.PACKAGE", pkg);

			PendingIntent pe = PendingIntent.getBroadcast(mService, code,
					intent, PendingIntent.FLAG_CANCEL_CURRENT);
			am.set(AlarmManager.ELAPSED_REALTIME, atElapsed, pe);
		} else {
			Intent intent = new Intent(mService, getClass());
			intent.setAction(BROADCAST_CHECK_TOKEN);
			// Sent with this as the sender, so onReceiveEvent takes the subService == this branch
			// and calls checkToken.
			this.mService.sendEvent(this, intent);
		}
	}

	/**
	 * Rows without a stored session still count toward the oldest token time but get no client.
	 * Each row with a session gets a client, an auth listener and a LOGINED event.
	 */
	private void init() {
		Cursor cursor = null;
		long oldTokenTime = mOldestTokenTime;
		try {
			cursor = this.mResolver.query(KssUser.getContentUri(), null, null,
					null, null);
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
					.moveToNext()) {
				KssUser user = new KssUser(cursor);
				String account = user.getAccount();

				long tokenTime;
				OAuthSession session = user.getSession(this.mService);

				if (session == null) {
					tokenTime = user.getLong("token_time");
					if (oldTokenTime >= 0) {
						tokenTime = Math.min(oldTokenTime, tokenTime);
					}
					oldTokenTime = tokenTime;
					continue;
				}

				ApiClient2 api = new ApiClient2(this.mService, session);
				this.mApis.put(account, api);

				tokenTime = user.getLong("token_time");
				if (oldTokenTime >= 0) {
					tokenTime = Math.min(oldTokenTime, tokenTime);
				}
				oldTokenTime = tokenTime;
				api.setAuthListener(getAuthListener(account));

				// The LOGINED event comes back through onReceiveEvent to onLogined, which
				// refreshes the profile and notifies remote listeners.
				sendEvent("IAccountService.LOGINED", account, null);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		mOldestTokenTime = oldTokenTime;
		checkTokenTime();
	}

	/**
	 * Unlike getApi, this lower-cases the account first. A missing client becomes an
	 * ApiInitException with code 500001 in the result. A SybedorApiException with code 240106
	 * starts the expiry handling through authExpired. Errors thrown by the callback itself are
	 * ignored.
	 */
	final void doApiAction(int actionId, String account, Bundle bundle,
			ICallback callback) {
		Result result = new Result();
		account = account == null ? null : account.toLowerCase();
		try {
			ApiClient2 api = getApi(account);
			if (api == null) {
				throw new ApiInitException(500001, "Account not login");
			}
			handleApiAction(actionId, api, account, bundle, result);
		} catch (InterruptedException e) {
			Throwable error = e;
			if (error != null) {
				result.setError(error);
				if ((error instanceof SybedorApiException)
						&& (((SybedorApiException) error).getErrorCode() == 240106)) {
					authExpired(account);
				}
			}
			// an interrupted action is not reported to the callback
			return;
		} catch (Throwable e) {
			if (e != null) {
				result.setError(e);
				if ((e instanceof SybedorApiException)
						&& (((SybedorApiException) e).getErrorCode() == 240106)) {
					authExpired(account);
				}
			}
		}
		if (callback != null) {
			try {
				callback.done(result);
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * The first argument becomes the lower-cased account name, and the next two are passed to
	 * ApiClient2.loginByThirdPart in order. Unlike login, the result carries no string value. The
	 * callback is called unconditionally, so it must not be null.
	 */
	private void loginByThirdPart(String account, String username,
			String password, boolean setCurrent, ICallback callback,
			ThirdPartType type) throws RemoteException {
		account = account.toLowerCase();
		Result result = new Result();

		OAuthSession session = generateEmptySession();
		ApiClient2 api = new ApiClient2(this.mService, session);
		try {
			api.loginByThirdPart(username, password, type);
			OAuthToken token = api.getSession().getAccessToken();

			// The row write and client registration share the lock getApi uses, so getApi returns
			// the new client only after its token row is committed.
			synchronized (this) {
				KssUser user = KssUser.getUser(this.mResolver, account);
				user.setToken(token.getToken(), token.getSecret());
				user.updateLoginDate();
				user.commitChange(this.mResolver);
				this.mApis.put(account, api);
				this.mExpiredAccounts.remove(account);
			}

			api.setAuthListener(getAuthListener(account));
			sendEvent("IAccountService.LOGINED", account, null);
			if (setCurrent)
				setCurrentAccount(account);
		} catch (Throwable e) {
			result.setError(e);
		}
		callback.done(result);
	}

	/**
	 * The service event goes out first, then each remote listener is called. A RemoteException
	 * from a dead listener is skipped so the rest still hear about it.
	 */
	private void onAccountExpired(String account) {
		sendEvent("IAccountService.EXPIRED", account, null);

		int count = this.mExpiredListeners.beginBroadcast();
		for (int i = 0; i < count; ++i) {
			try {
				IAuthExpiredListener listener = (IAuthExpiredListener) this.mExpiredListeners
						.getBroadcastItem(i);
				listener.onAuthExpired(account);
			} catch (RemoteException e) {
			}
		}
		this.mExpiredListeners.finishBroadcast();
	}

	/**
	 * Equal names, both null included, produce no callbacks.
	 */
	private void onCurrentAccountChanged(String oldAccount, String newAccount) {
		if (TextUtils.equals(oldAccount, newAccount)) {
			return;
		}
		int count = this.mAccountListeners.beginBroadcast();
		for (int i = 0; i < count; ++i)
			try {
				IAccountListener listener = (IAccountListener) this.mAccountListeners
						.getBroadcastItem(i);
				listener.onCurrentAccountChanged(oldAccount, newAccount);
			} catch (RemoteException e) {
			}
		this.mAccountListeners.finishBroadcast();
	}

	private void onDeleteAccount(String account) {
		int count = this.mAccountListeners.beginBroadcast();
		for (int i = 0; i < count; ++i)
			try {
				IAccountListener listener = (IAccountListener) this.mAccountListeners
						.getBroadcastItem(i);
				listener.onDeleteAccount(account);
			} catch (RemoteException e) {
			}
		this.mAccountListeners.finishBroadcast();
	}

	/**
	 * The profile refresh is queued before the listeners are called, so it runs later on the API
	 * thread.
	 */
	private void onLogined(String account) {
		updateUserInfo(account, null);
		int count = this.mAccountListeners.beginBroadcast();
		for (int i = 0; i < count; ++i)
			try {
				IAccountListener listener = (IAccountListener) this.mAccountListeners
						.getBroadcastItem(i);
				listener.onLogined(account);
			} catch (RemoteException e) {
			}
		this.mAccountListeners.finishBroadcast();
	}

	private void onLogout(String account) {
		int count = this.mAccountListeners.beginBroadcast();
		for (int i = 0; i < count; ++i)
			try {
				IAccountListener listener = (IAccountListener) this.mAccountListeners
						.getBroadcastItem(i);
				listener.onLogout(account);
			} catch (RemoteException e) {
			}
		this.mAccountListeners.finishBroadcast();
	}

	/**
	 * A null or empty account sends nothing and returns null. Because of this, delete's
	 * setCurrentAccount("") stores the empty name without any CURRENT_CHANGED event. The old
	 * account is attached only when non-empty.
	 */
	private Intent sendEvent(String action, String account, String oldAccount) {
		Intent intent = null;
		if (!(TextUtils.isEmpty(account))) {
			intent = new Intent(action);
			intent.putExtra("IKscService.ACCOUNT", account);
			if (!(TextUtils.isEmpty(oldAccount))) {
				intent.putExtra("IAccountService.OLD_ACCOUNT", oldAccount);
			}
			this.mService.sendEvent(this, intent);
		}
		return intent;
	}

	/**
	 * Adds the event's delta to the stored quota_used, e.g. 1000 plus 250 stores 1250. A negative
	 * delta lowers it, and a zero delta or empty account writes nothing.
	 */
	private void updateSpaceInfo(String account, long size) {
		if ((size == 0) || (TextUtils.isEmpty(account))) {
			return;
		}
		account = account.toLowerCase();
		KssUser user = KssUser.getUser(this.mResolver, account);
		size += user.getLong("quota_used");
		user.setLong("quota_used", size);
		user.commitChange(this.mResolver);
	}

	/**
	 * Returns a snapshot of the logged-in names, taken without holding the map's lock.
	 */
	String[] getAccountNames() {
		return mApis == null ? null : (String[]) mApis.keySet().toArray(
				new String[mApis.size()]);
	}

	public static String[] getDepends() {
		return new String[] { null };
	}

	@Override
	public long needKeepService() {
		return 0;
	}

	/**
	 * The null checks let a repeated onCreate keep existing registrations instead of replacing the
	 * lists.
	 */
	@Override
	public void onCreate() {
		if (this.mExpiredListeners == null)
			this.mExpiredListeners = new RemoteCallbackList();
		if (this.mAccountListeners == null)
			this.mAccountListeners = new RemoteCallbackList();
		this.mService.registerEventListener("IAccountService.LOGINED", this);
		this.mService.registerEventListener("IAccountService.LOGOUT", this);
		this.mService.registerEventListener("IAccountService.DELETE", this);
		this.mService.registerEventListener("IAccountService.CURRENT_CHANGED",
				this);
		this.mService.registerEventListener("IAccountService.CHECK_TOKEN",
				this);
		this.mService.registerEventListener("IAccountService.SPACE_CHANGED",
				this);
		this.mService.registerEventListener("KscService.CONNECTIVITY_CHANGE",
				this);
		IntentFilter intentFilter = new IntentFilter(BROADCAST_CHECK_TOKEN);
		this.mService.registerReceiver(this.mReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		// kill drops every remote registration, and the fields are set to null so later broadcasts
		// cannot reuse the dead lists.
		if (this.mExpiredListeners != null) {
			this.mExpiredListeners.kill();
			this.mExpiredListeners = null;
		}
		if (this.mAccountListeners != null) {
			this.mAccountListeners.kill();
			this.mAccountListeners = null;
		}
		this.mService.unregisterEventListener("IAccountService.LOGINED", this);
		this.mService.unregisterEventListener("IAccountService.LOGOUT", this);
		this.mService.unregisterEventListener("IAccountService.DELETE", this);
		this.mService.unregisterEventListener(
				"IAccountService.CURRENT_CHANGED", this);
		this.mService.unregisterEventListener("IAccountService.CHECK_TOKEN",
				this);
		this.mService.unregisterEventListener("IAccountService.SPACE_CHANGED",
				this);
		this.mService.unregisterEventListener(
				"KscService.CONNECTIVITY_CHANGE", this);
		this.mService.unregisterReceiver(this.mReceiver);
	}

	@Override
	public void onEventSent(Intent intent) {
	}

	@Override
	public void onReceiveAction(Intent action) {
	}

	/**
	 * Events this sub-service sent itself drive the listener fan-out and checkToken. SPACE_CHANGED
	 * and CONNECTIVITY_CHANGE are acted on only when another sub-service sent them. A null sender
	 * is ignored.
	 */
	@Override
	public void onReceiveEvent(SubService subService, Intent intent) {
		if (subService == null) {
			return;
		}

		String action = intent.getAction();
		String account = intent.getStringExtra("IKscService.ACCOUNT");
		if (subService == this) {
			if (TextUtils.equals(action, "IAccountService.LOGINED"))
				onLogined(account);
			else if (TextUtils.equals(action, "IAccountService.CURRENT_CHANGED"))
				onCurrentAccountChanged(
						intent.getStringExtra("IAccountService.OLD_ACCOUNT"),
						account);
			else if (TextUtils.equals(action, "IAccountService.LOGOUT"))
				onLogout(account);
			else if (TextUtils.equals(action, "IAccountService.DELETE"))
				onDeleteAccount(account);
			else if (TextUtils.equals(action, "IAccountService.CHECK_TOKEN")) {
				checkToken();
			}
		} else if (TextUtils.equals(action, "IAccountService.SPACE_CHANGED")) {
			long size = intent.getLongExtra("IAccountService.SIZE", 0);
			updateSpaceInfo(account, size);
		} else if (TextUtils.equals(action, "KscService.CONNECTIVITY_CHANGE"))
			checkTokenTime();
	}

	@Override
	public void onStart() {
		init();
	}

	/**
	 * Lists every stored row, logged in or not. With no rows the result has no value set, rather
	 * than an empty list.
	 */
	@Override
	public Result getAccountList() {
		Result result = new Result();
		List list = KssUser.getUserList(this.mResolver);
		if (list.size() > 0) {
			ArrayList accounts = new ArrayList();
			int i = 0;
			for (int len = list.size(); i < len; ++i) {
				KssUser user = (KssUser) list.get(i);
				accounts.add(user.getAccount());
			}
			result.setStringListResult(accounts);
		}
		return result;
	}

	/**
	 * Each client gets its own listener bound to one account name.
	 */
	private OnAccessTokenListener getAuthListener(String account) {
		return new AuthListener(this, account);
	}

	/**
	 * With includeExpired false, an account counts only if it is also absent from
	 * mExpiredAccounts.
	 */
	@Override
	public boolean isLogined(String account, boolean includeExpired) {
		ApiClient2 apiClient;
		if (includeExpired) {
			apiClient = getApi(account);
		} else {
			apiClient = getUnexpiredApi(account);
		}

		return (apiClient != null);
	}

	/**
	 * false is put only when the account has no entry, so a true entry is never reset. A task is
	 * still queued on every call, and handleExpiredAccount then returns early.
	 */
	public void authExpired(String account) {
		account = account.toLowerCase();
		synchronized (this.mExpiredAccounts) {
			if (!(this.mExpiredAccounts.containsKey(account))) {
				this.mExpiredAccounts.put(account, Boolean.valueOf(false));
			}
		}
		this.mService.runOnApiThread(new ExpireAuthTask(this, account));
	}

	/**
	 * True in both expiry states, claimed or not.
	 */
	public boolean isAuthExpired(String account) {
		synchronized (this.mExpiredAccounts) {
			return this.mExpiredAccounts.containsKey(account.toLowerCase());
		}
	}

	public boolean isLogined(String account) {
		return (getApi(account) != null);
	}

	@Override
	public void registAccountListener(IAccountListener listener) {
		this.mAccountListeners.register(listener);
	}

	@Override
	public void unregistAccountListener(IAccountListener listener) {
		this.mAccountListeners.unregister(listener);
	}

	@Override
	public void registAuthExpiredListener(IAuthExpiredListener listener) {
		this.mExpiredListeners.register(listener);
	}

	@Override
	public void unregistAuthExpiredListener(IAuthExpiredListener listener) {
		this.mExpiredListeners.unregister(listener);
	}

	/**
	 * Nothing is stored until the network login succeeds, so a failure leaves mApis and the row
	 * untouched. On success the result carries the lower-cased account name. The callback is
	 * called unconditionally and must not be null.
	 */
	@Override
	public void login(String account, String password, boolean setCurrent,
			ICallback callback) throws RemoteException {
		account = account.toLowerCase();
		Result result = new Result();

		OAuthSession session = generateEmptySession();
		ApiClient2 api = new ApiClient2(this.mService, session);
		try {
			api.login(account, password);
			OAuthToken token = api.getSession().getAccessToken();

			synchronized (this) {
				KssUser user = KssUser.getUser(this.mResolver, account);
				user.setToken(token.getToken(), token.getSecret());
				user.updateLoginDate();
				user.commitChange(this.mResolver);
				this.mApis.put(account, api);
				this.mExpiredAccounts.remove(account);
			}

			api.setAuthListener(getAuthListener(account));
			result.setStringResult(account);
			sendEvent("IAccountService.LOGINED", account, null);
			if (setCurrent)
				setCurrentAccount(account);
		} catch (Throwable e) {
			result.setError(e);
		}
		callback.done(result);
	}

	/**
	 * Creates and commits a user row with no token. The account is not logged in and no client is
	 * kept.
	 */
	@Override
	public void register(String account, String password, ICallback callback)
			throws RemoteException {
		account = account.toLowerCase();
		Result result = new Result();

		OAuthSession session = generateEmptySession();
		ApiClient2 api = new ApiClient2(this.mService, session);
		try {
			api.register(account, password);
			KssUser user = KssUser.getUser(this.mResolver, account);
			user.commitChange(this.mResolver);
		} catch (Throwable e) {
			result.setError(e);
		}
		callback.done(result);
	}

	/**
	 * Packs the arguments under the EXTRA_ key strings and runs the binding on the API thread. The
	 * callback is answered from there.
	 */
	@Override
	public void bindMobile(String account, String mobile, String password,
			String code, ICallback callback) {
		Bundle args = new Bundle();
		args.putString("KscAccountService.MOBILE", mobile);
		args.putString("KscAccountService.PASSWORD", password);
		args.putString("KscAccountService.CODE", code);
		this.mService.runOnApiThread(new BindMobileTask(this, account, args,
				callback));
	}

	@Override
	public void bindAccount(String account, String email, String password,
			ICallback callback) {
		Bundle args = new Bundle();
		args.putString("KscAccountService.EMAIL", email);
		args.putString("KscAccountService.PASSWORD", password);
		this.mService.runOnApiThread(new BindEmailTask(this, account, args,
				callback));
	}

	@Override
	public void checkin(String account, ICallback callback) {
		this.mService
				.runOnApiThread(new CheckinTask(this, account, callback));
	}

	/**
	 * A null name stays null. The preference is written, synchronously through commit, and the
	 * event sent only when the name differs from the stored one.
	 */
	@Override
	public void setCurrentAccount(String account) {
		account = account == null ? null : account.toLowerCase();

		String oldAccount = this.mPreferences.getString(
				"current_account", null);
		if (!(TextUtils.equals(account, oldAccount))) {
			this.mPreferences.edit().putString("current_account", account)
					.commit();
			sendEvent("IAccountService.CURRENT_CHANGED", account, oldAccount);
		}
	}

	@Override
	public String getCurrentAccount() {
		return this.mPreferences.getString("current_account", null);
	}

	/**
	 * The current account is cleared before the removal. The client is detached from its auth
	 * listener and the row deleted, all under the lock on this. The callback receives null rather
	 * than a Result.
	 */
	@Override
	public void delete(String account, ICallback callback)
			throws RemoteException {
		account = account.toLowerCase();
		if (LangUtils.equals(account, getCurrentAccount())) {
			setCurrentAccount("");
		}
		synchronized (this) {
			ApiClient2 api = (ApiClient2) this.mApis.remove(account);
			this.mExpiredAccounts.remove(account);
			if (api != null) {
				api.setAuthListener(null);
			}
			KssUser user = KssUser.getUser(this.mResolver, account);
			user.delete(this.mResolver);
		}
		sendEvent("IAccountService.DELETE", account, null);
		if (callback != null) {
			callback.done(null);
		}
	}

	/**
	 * Unlike delete, the row stays. It is cleaned and committed while the client and any expiry
	 * entry are removed.
	 */
	@Override
	public void logout(String account, ICallback callback)
			throws RemoteException {
		account = account.toLowerCase();
		synchronized (this) {
			ApiClient2 api = (ApiClient2) this.mApis.remove(account);
			this.mExpiredAccounts.remove(account);
			if (api != null) {
				api.setAuthListener(null);
			}
			KssUser user = KssUser.getUser(this.mResolver, account);
			user.clean();
			user.commitChange(this.mResolver);
		}
		sendEvent("IAccountService.LOGOUT", account, null);
		if (callback != null) {
			callback.done(null);
		}
	}

	@Override
	public void updateUserInfo(String account, ICallback callback) {
		this.mService.runOnApiThread(new UpdateUserInfoTask(this, account,
				callback));
	}

	/**
	 * Like register, this commits a token-less row and keeps no client.
	 */
	@Override
	public void registerByPhoneNumber(String account, String mobile,
			String password, ICallback callback) throws RemoteException {
		account = account.toLowerCase();
		Result result = new Result();

		ApiClient2 api = new ApiClient2(this.mService, generateEmptySession());
		try {
			api.registerByPhoneNumber(account, mobile, password);
			KssUser user = KssUser.getUser(this.mResolver, account);
			user.commitChange(this.mResolver);
		} catch (Throwable e) {
			result.setError(e);
		}
		callback.done(result);
	}

	/**
	 * The row committed here is keyed by the lower-cased mobile string.
	 */
	@Override
	public void requestRegMobileCode(String mobile, ICallback callback)
			throws RemoteException {
		mobile = mobile.toLowerCase();
		Result result = new Result();

		ApiClient2 api = new ApiClient2(this.mService, generateEmptySession());
		try {
			api.requestRegMobileCode(mobile);
			KssUser user = KssUser.getUser(this.mResolver, mobile);
			user.commitChange(this.mResolver);
		} catch (Throwable e) {
			result.setError(e);
		}
		callback.done(result);
	}

	/**
	 * No lower-casing is done here. A missing client gives ApiError 500001. An interruption leaves
	 * both the token and the error null, so the callback gets an empty result.
	 */
	@Override
	public void getWebToken(String account, ICallback callback)
			throws RemoteException {
		String sign = null;
		Throwable error = null;
		try {
			ApiClient2 api = getApi(account);
			if (api == null)
				throw new ApiError(500001);
			sign = api.getWebToken();
		} catch (InterruptedException ex) {
		} catch (Throwable e) {
			error = e;
		}
		if (callback != null) {
			Result result = new Result();
			result.setStringResult(sign);
			result.setError(error);
			callback.done(result);
		}
	}

	/**
	 * The supplied access token is installed directly, with no network call. isAppRoot picks
	 * ServerRoot.APP_FOLDER and false picks the other root. No callback is given, so nothing
	 * reports completion.
	 */
	@Override
	public void initAccount(String account, String appKey, String appSecret,
			String iToken, String iTokenSecret, boolean isAppRoot,
			boolean setCurrent) {
		account = account.toLowerCase();

		ServerRoot root = isAppRoot ? ServerRoot.APP_FOLDER
				: ServerRoot.SYBEDOR;
		OAuthSession session = new TokenSession(appKey, appSecret, root);
		session.setAccessToken(iToken, iTokenSecret);
		ApiClient2 api = new ApiClient2(this.mService, session);

		synchronized (this) {
			KssUser user = KssUser.getUser(this.mResolver, account);
			user.setToken(root, appKey, appSecret, iToken, iTokenSecret);
			user.updateLoginDate();
			user.commitChange(this.mResolver);
			this.mApis.put(account, api);
			this.mExpiredAccounts.remove(account);
		}
		api.setAuthListener(getAuthListener(account));
		sendEvent("IAccountService.LOGINED", account, null);
		if (setCurrent)
			setCurrentAccount(account);
	}

	@Override
	public void assignNewToken(String account, ICallback callback) {
		mService.runOnApiThread(new AssignTokenTask(this, account, callback));
	}

	@Override
	public void deleteSessions(String account, boolean deleteSelf,
			boolean deleteOpenApi, boolean deleteApi, ICallback callback) {
		Bundle args = new Bundle();
		args.putBoolean("KscAccountService.DELETE_OPEN_API", deleteOpenApi);
		args.putBoolean("KscAccountService.DELETE_API", deleteApi);
		args.putBoolean("KscAccountService.DELETE_SELF", deleteSelf);
		mService.runOnApiThread(new DeleteSessionsTask(this, account, args,
				callback));
	}

	/**
	 * The supplied token is exchanged through requestAccessToken first. Only the resulting access
	 * token is stored, and a failed exchange changes nothing.
	 */
	@Override
	public void initOathAccount(String account, String appKey,
			String appSecret, String oToken, String oTokenSecret,
			boolean isAppRoot, boolean setCurrent, ICallback callback)
			throws RemoteException {
		account = account.toLowerCase();

		ServerRoot root = isAppRoot ? ServerRoot.APP_FOLDER
				: ServerRoot.SYBEDOR;
		OAuthSession session = new TokenSession(appKey, appSecret, root);
		session.setOauthToken(oToken, oTokenSecret);

		Result result = new Result();
		ApiClient2 api = new ApiClient2(this.mService, session);
		try {
			api.requestAccessToken();
			OAuthToken accessToken = api.getSession().getAccessToken();

			synchronized (this) {
				KssUser user = KssUser.getUser(this.mResolver, account);
				user.setToken(root, appKey, appSecret, accessToken.getToken(),
						accessToken.getSecret());
				user.updateLoginDate();
				user.commitChange(this.mResolver);
				this.mApis.put(account, api);
				this.mExpiredAccounts.remove(account);
			}
			api.setAuthListener(getAuthListener(account));
			sendEvent("IAccountService.LOGINED", account, null);
			if (setCurrent)
				setCurrentAccount(account);
		} catch (Throwable e) {
			result.setError(e);
		}
		callback.done(result);
	}

	/**
	 * The first argument becomes the account name. The remaining strings go on in order to
	 * loginByThirdPart.
	 */
	@Override
	public void loginByQQ(String openId, String accessToken,
			String oauthConsumerKey, boolean setCurrent, ICallback callback)
			throws RemoteException {
		loginByThirdPart(openId, accessToken, oauthConsumerKey, setCurrent,
				callback, ThirdPartTypes.QQ);
	}

	@Override
	public void loginBySinaWeibo(String userId, String accessToken,
			String appKey, boolean setCurrent, ICallback callback)
			throws RemoteException {
		loginByThirdPart(userId, accessToken, appKey, setCurrent, callback,
				ThirdPartTypes.SINA_WEIBO);
	}

	/**
	 * After syncSendEvent returns, the size is read back from the same Intent, defaulting to 0
	 * when no handler set IAccountService.SIZE.
	 */
	@Override
	public long getUserDataSize(String account) {
		Intent intent = new Intent("IAccountService.GET_DATA_SIZE");
		intent.putExtra("IKscService.ACCOUNT", account);
		this.mService.syncSendEvent(this, intent);
		return intent.getLongExtra("IAccountService.SIZE", 0L);
	}

	@Override
	public void cleanUserData(String account, boolean keepFile) {
		Intent intent = new Intent("IAccountService.CLEAN_DATA");
		intent.putExtra("IKscService.ACCOUNT", account);
		// CLEAR_DB is the inverse of keepFile. The same Intent is then sent once synchronously and
		// once asynchronously.
		intent.putExtra("IAccountService.CLEAR_DB", !keepFile);
		this.mService.syncSendEvent(this, intent);
		this.mService.sendEvent(this, intent);
	}

	/**
	 * Reads only the stored row, with no network call. getUser must return a row for the name as
	 * given.
	 */
	@Override
	public UserInfo getUserInfo(String account) {
		return KssUser.getUser(this.mResolver, account).getInfo();
	}

	@Override
	public String[] getUserSession(String account) {
		return KssUser.getUser(this.mResolver, account).getUserSession();
	}
}
