/*
 * Keeps a local copy of one account's file tree and share tree in step with the server, and
 * applies file-change events to it. Events and actions from KscService enter through
 * onReceiveEvent and onReceiveAction. They become sync tasks queued on a sync thread, while data
 * writes run on a second data thread. Progress is persisted in shared preferences: the synced
 * account, a per-tree sync state, the current, old and last cursors, the part-sync depths and a
 * bit-packed network config. onCreate creates both handler threads. Several methods use them
 * without null checks, so onCreate must run before any event is handled.
 */
package cn.sybedor.android.service.impl.fileinfo;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseIntArray;

import cn.sybedor.android.logging.Logger;
import cn.sybedor.android.provider.FileRequest;
import cn.sybedor.android.provider.FileType;
import cn.sybedor.android.provider.KssFolder;
import cn.sybedor.android.provider.NotifyMode;
import cn.sybedor.android.sdk.api.ApiClient2;
import cn.sybedor.android.sdk.exception.ApiError;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.SubService;
import cn.sybedor.android.service.aidl.IFileInfoService;
import cn.sybedor.android.service.impl.KscAccountService;
import cn.sybedor.android.utils.NetworkUtils;

import org.apache.http.util.LangUtils;

public class KscFileInfoService extends IFileInfoService.Stub implements
		SubService, SyncCompleteListener {

	private static final String LOG_TAG = "KscFileInfoService";
	private static final boolean LOGV = false;

	private static final String PREF_NAME = "ksc_file_info_serv";
	private static final String PREF_KEY_NETWORK_CONFIG = "network_config";
	private static final String PREF_KEY_SYNCED_ACCOUNT = "synced_account";

	private static final String PREF_KEY_FILE_PART_SYNC_DEPTH = "file_part_depth";
	private static final String PREF_KEY_FILE_SYNCED = "file_synced";
	private static final String PREF_KEY_CURENT_FILE_CURSOR = "cursor_curent_file";
	private static final String PREF_KEY_OLD_FILE_CURSOR = "cursor_old_file";
	private static final String PREF_KEY_LAST_FILE_CURSOR = "cursor_last_file";

	private static final String PREF_KEY_SHARE_PART_SYNC_DEPTH = "share_part_depth";
	private static final String PREF_KEY_SHARE_SYNCED = "share_synced";
	private static final String PREF_KEY_CURENT_SHARE_CURSOR = "cursor_curent_share";
	private static final String PREF_KEY_OLD_SHARE_CURSOR = "cursor_old_share";
	private static final String PREF_KEY_LAST_SHARE_CURSOR = "cursor_last_share";

	/**
	 * Each network source owns a three-bit group, shifted left by its source index.
	 * isNetworkAllowed uses index 0 for wifi and 3 otherwise.
	 */
	private static final int NET_MASK_MOBILE = 1;
	private static final int NET_MASK_ROAMING = 1 << 1;
	private static final int NET_MASK_OTHER = 1 << 2;
	private static final int NET_MASK_ALL = NET_MASK_MOBILE | NET_MASK_ROAMING
			| NET_MASK_OTHER;
	/**
	 * 60 is binary 111100. Source 0 gets (60 >> 0) & 7 = 4, only NET_MASK_OTHER, while source 3
	 * gets (60 >> 3) & 7 = 7, all three bits.
	 */
	private static final int NET_MASK_DEFAULT = 60;

	private static final int EVENT_ID_NET_CHANGED = 0;
	private static final int EVENT_ID_ACCOUNT_CLEAN_DATA = 1;
	private static final int EVENT_ID_ACCOUNT_CURRENT_CHANGED = 2;
	private static final int EVENT_ID_ACCOUNT_LOGINED = 3;
	private static final int EVENT_ID_ACCOUNT_LOGOUT = 4;
	private static final int EVENT_ID_ACCOUNT_DELETE = 5;
	private static final int EVENT_ID_ACCOUNT_EXPIRED = 6;
	private static final int EVENT_ID_FILE_REFRESH = 7;
	private static final int EVENT_ID_FILE_COPY = 8;
	private static final int EVENT_ID_FILE_MOVE = 9;
	private static final int EVENT_ID_FILE_DELETE = 10;
	private static final int EVENT_ID_FILE_MKDIR = 11;
	private static final int EVENT_ID_PUSH = 12;
	/**
	 * Keyed by the hashCode of each subscribed action string. onReceiveEvent looks up the incoming
	 * action's hash and switches on the EVENT_ID found.
	 */
	private static final SparseIntArray EVENT_MAP;

	static {
		EVENT_MAP = new SparseIntArray();
		EVENT_MAP.put("KscService.CONNECTIVITY_CHANGE".hashCode(),
				EVENT_ID_NET_CHANGED);
		EVENT_MAP.put("IAccountService.CLEAN_DATA".hashCode(),
				EVENT_ID_ACCOUNT_CLEAN_DATA);
		EVENT_MAP.put("IAccountService.CURRENT_CHANGED".hashCode(),
				EVENT_ID_ACCOUNT_CURRENT_CHANGED);
		EVENT_MAP.put("IAccountService.LOGINED".hashCode(),
				EVENT_ID_ACCOUNT_LOGINED);
		EVENT_MAP.put("IAccountService.LOGOUT".hashCode(), EVENT_ID_ACCOUNT_LOGOUT);
		EVENT_MAP.put("IAccountService.DELETE".hashCode(), EVENT_ID_ACCOUNT_DELETE);
		EVENT_MAP.put("IAccountService.EXPIRED".hashCode(),
				EVENT_ID_ACCOUNT_EXPIRED);

		EVENT_MAP.put("IFileInfoService.REFRESH".hashCode(), EVENT_ID_FILE_REFRESH);
		EVENT_MAP.put("IFileInfoService.COPY".hashCode(), EVENT_ID_FILE_COPY);
		EVENT_MAP.put("IFileInfoService.MOVE".hashCode(), EVENT_ID_FILE_MOVE);
		EVENT_MAP.put("IFileInfoService.DELETE".hashCode(), EVENT_ID_FILE_DELETE);
		EVENT_MAP.put("IFileInfoService.MKDIR".hashCode(), EVENT_ID_FILE_MKDIR);
		EVENT_MAP.put("IPushService.PUSH".hashCode(), EVENT_ID_PUSH);
	}

	/**
	 * States are ordered so isSynced and onComplete can compare them numerically, and a tree's
	 * state only rises through onComplete.
	 */
	private static final int STATE_NOT_SYNCED = 0;
	private static final int STATE_PART_SYNCED = 1;
	private static final int STATE_SYNCED = 2;

	protected final KscService mService;
	final ContentResolver mResolver;
	final SharedPreferences mPreferences;

	/**
	 * Sync tasks queue on mSyncHandler, which runs on mSyncThread. Task results and file edits go
	 * through mDataHandler, which runs on mDataThread.
	 */
	private SyncTaskHandler mSyncHandler;
	private BlockingHandler mDataHandler;
	private HandlerThread mSyncThread;
	private HandlerThread mDataThread;

	private KscAccountService mAccountService;

	/**
	 * getAccountService later looks this sub service up by the same "account" name.
	 */
	public static String[] getDepends() {
		return new String[] { "account" };
	}

	public KscFileInfoService(KscService service) {
		mService = service;
		mResolver = service.getContentResolver();
		mPreferences = service.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
	}

	/***********************************************************
	 ************************ Start ****************************
	 ***********************************************************/
	@Override
	public void onCreate() {
		// A thread is recreated only when it is missing or dead, so a repeated onCreate keeps the
		// running ones and their queues.
		if (mSyncThread == null || !mSyncThread.isAlive()) {
			mSyncThread = new HandlerThread(
					"Service - FileInfo(SyncManager)");
			mSyncThread.start();
			mSyncHandler = new SyncTaskHandler(mSyncThread.getLooper(), mService);
		}
		if (mDataThread == null || !mDataThread.isAlive()) {
			mDataThread = new HandlerThread(
					"Service - FileInfo(DataModifier)");
			mDataThread.start();
			mDataHandler = new BlockingHandler(mDataThread.getLooper());
		}

		mService.registerActionListener("IFileInfoService.REFRESH", this);
		mService.registerActionListener("IFileInfoService.REBUILDED", this);

		mService.registerEventListener("KscService.CONNECTIVITY_CHANGE", this);
		mService.registerEventListener("IAccountService.CLEAN_DATA", this);
		mService.registerEventListener("IAccountService.CURRENT_CHANGED", this);
		mService.registerEventListener("IAccountService.LOGINED", this);
		mService.registerEventListener("IAccountService.LOGOUT", this);
		mService.registerEventListener("IAccountService.DELETE", this);
		mService.registerEventListener("IAccountService.EXPIRED", this);

		mService.registerEventListener("IFileInfoService.REFRESH", this);
		mService.registerEventListener("IFileInfoService.COPY", this);
		mService.registerEventListener("IFileInfoService.MOVE", this);
		mService.registerEventListener("IFileInfoService.DELETE", this);
		mService.registerEventListener("IFileInfoService.MKDIR", this);

		mService.registerEventListener("IPushService.PUSH", this);
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onEventSent(Intent intent) {
	}

	@Override
	public void onReceiveAction(Intent intent) {
		String action = intent.getAction();
		if (TextUtils.equals(action, "IFileInfoService.REFRESH")) {
			// A refresh action without an account falls back to the synced account. refreshData
			// still drops it if none is stored.
			String account = intent.getStringExtra("IKscService.ACCOUNT");
			if (TextUtils.isEmpty(account)) {
				account = mPreferences.getString(PREF_KEY_SYNCED_ACCOUNT, null);
			}
			refreshData(account, intent.getData());
		} else if (TextUtils.equals(action, "IFileInfoService.REBUILDED")) {
			// cleanData, which asks for the rebuild, has reset the state itself; a reset here would
			// also drop the account of the sync started since
			startSync();
		}
	}

	@Override
	public void onReceiveEvent(SubService sender, Intent intent) {
		String action = intent.getAction();
		// Events with no sender or no action are ignored before the lookup.
		if (sender == null) {
			return;
		}

		if (TextUtils.isEmpty(action)) {
			return;
		}

		String account = intent.getStringExtra("IKscService.ACCOUNT");
		switch (EVENT_MAP.get(action.hashCode())) {
		case EVENT_ID_NET_CHANGED:
		case EVENT_ID_ACCOUNT_CURRENT_CHANGED:
		case EVENT_ID_ACCOUNT_LOGINED:
			startSync();
			break;
		case EVENT_ID_ACCOUNT_CLEAN_DATA:
			boolean clearDB = intent.getBooleanExtra(
					"IAccountService.CLEAR_DB", false);
			// Without the CLEAR_DB extra, a clean-data event changes nothing here.
			if (clearDB) {
				cleanData(account);
				startSync();
			}
			break;
		case EVENT_ID_ACCOUNT_LOGOUT:
		// Logout and expiry only cancel queued sync work for the synced account. The local data
		// and stored sync state stay.
		case EVENT_ID_ACCOUNT_EXPIRED:
			stopSync(account);
			break;
		case EVENT_ID_ACCOUNT_DELETE:
			// Unlike CLEAN_DATA, delete clears the data but starts no new sync.
			cleanData(account);
			break;
		case EVENT_ID_FILE_REFRESH:
			refreshData(account, intent.getData());
			break;
		case EVENT_ID_FILE_COPY:
			onCopyed(account, intent.getStringExtra("IFileInfoService.PATH"),
					intent.getStringExtra("IFileInfoService.NEW_PATH"));
			break;
		case EVENT_ID_FILE_MOVE:
			onMoved(account, intent.getStringExtra("IFileInfoService.PATH"),
					intent.getStringExtra("IFileInfoService.NEW_PATH"));
			break;
		case EVENT_ID_FILE_DELETE:
			onDelete(account, intent.getStringExtra("IFileInfoService.PATH"));
			break;
		case EVENT_ID_FILE_MKDIR:
			onMakeDir(account, intent.getStringExtra("IFileInfoService.PATH"));
			break;
		case EVENT_ID_PUSH:
			onPushed(intent);
			break;

		}
	}

	@Override
	public synchronized long needKeepService() {
		// Reads each handler field once into a local. The result is 0 only when both handlers are
		// idle, and -1 while either one has pending work.
		SyncTaskHandler syncHandler = mSyncHandler;
		BlockingHandler dataHandler = mDataHandler;
		boolean syncIdle = !(syncHandler != null && syncHandler.hasPendingWork());
		boolean dataIdle = !(dataHandler != null && dataHandler.isBusy());
		return (syncIdle && dataIdle) ? 0L : -1L;
	}

	@Override
	public void onDestroy() {
		// The loopers are quit, but the handler fields keep their old values.
		if (mSyncThread != null) {
			Looper looper = mSyncThread.getLooper();
			if (looper != null) {
				looper.quit();
			}
			mSyncThread = null;
		}
		if (mDataThread != null) {
			Looper looper = mDataThread.getLooper();
			if (looper != null) {
				looper.quit();
			}
			mDataThread = null;
		}

		mService.unregisterActionListener("IFileInfoService.REFRESH");

		mService.unregisterEventListener("KscService.CONNECTIVITY_CHANGE", this);
		mService.unregisterEventListener("IAccountService.CLEAN_DATA", this);
		mService.unregisterEventListener("IAccountService.CURRENT_CHANGED", this);
		mService.unregisterEventListener("IAccountService.LOGINED", this);
		mService.unregisterEventListener("IAccountService.LOGOUT", this);
		mService.unregisterEventListener("IAccountService.DELETE", this);
		mService.unregisterEventListener("IAccountService.EXPIRED", this);

		mService.unregisterEventListener("IFileInfoService.REFRESH", this);
		mService.unregisterEventListener("IFileInfoService.COPY", this);
		mService.unregisterEventListener("IFileInfoService.MOVE", this);
		mService.unregisterEventListener("IFileInfoService.DELETE", this);
		mService.unregisterEventListener("IFileInfoService.MKDIR", this);

		mService.unregisterEventListener("IPushService.PUSH", this);
	}

	/***********************************************************
	 ************************* Api *****************************
	 ***********************************************************/
	public void onPushed(Intent intent) {
		if (intent == null) {
			return;
		}

		String account = intent.getStringExtra("IKscService.ACCOUNT");
		String cursor = intent.getStringExtra("IPushService.CURSOR");
		// A missing cursor type defaults to 1, which the check below treats as the file tree.
		int type = intent.getIntExtra("IPushService.CURSOR_TYPE", 1);
		String syncAccount = mPreferences
				.getString(PREF_KEY_SYNCED_ACCOUNT, null);
		// Pushes for any account but the synced one, or with no cursor, are dropped without being
		// stored.
		if (TextUtils.isEmpty(cursor)
				|| !TextUtils.equals(account, syncAccount)) {
			return;
		}

		// cursor type 0 (KscPushService.SHARE) is the share tree, anything else the file tree
		if (type == 0) {
			// The pushed cursor is recorded as last even when no diff sync follows.
			mPreferences.edit().putString(PREF_KEY_LAST_SHARE_CURSOR, cursor)
					.commit();
			String curCursor = mPreferences.getString(
					PREF_KEY_CURENT_SHARE_CURSOR, null);
			// A diff sync starts only once the share tree is fully synced and the pushed cursor
			// differs from the current one. Partial or unsynced trees wait for startSync.
			if (mPreferences.getInt(PREF_KEY_SHARE_SYNCED, STATE_NOT_SYNCED) == STATE_SYNCED
					&& !TextUtils.equals(cursor, curCursor)) {
				syncDiff(true);
			}
		} else {
			mPreferences.edit().putString(PREF_KEY_LAST_FILE_CURSOR, cursor)
					.commit();
			String curCursor = mPreferences.getString(
					PREF_KEY_CURENT_FILE_CURSOR, null);
			if (mPreferences.getInt(PREF_KEY_FILE_SYNCED, STATE_NOT_SYNCED) == STATE_SYNCED
					&& !TextUtils.equals(cursor, curCursor)) {
				syncDiff(false);
			}
		}
	}

	/**
	 * Copy and move pass needNew true, so an empty NEW_PATH drops them. Delete and mkdir ignore
	 * newPath.
	 */
	private void onCopyed(String account, String path, String newPath) {
		onFileAction(account, "copy", path, newPath, true);
	}

	private void onMoved(String account, String path, String newPath) {
		onFileAction(account, "move", path, newPath, true);
	}

	private void onDelete(String account, String path) {
		onFileAction(account, "delete", path, null, false);
	}

	private void onMakeDir(String account, String path) {
		onFileAction(account, "mkdir", path, null, false);
	}

	private void onFileAction(String account, String action, String path,
			String newPath, boolean needNew) {
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(path)) {
			return;
		}
		if (needNew && TextUtils.isEmpty(newPath)) {
			return;
		}

		// The edit runs as an AccountProviderRunnable on the data thread, so it is ordered with
		// the sync results posted there. A failure is logged and not rethrown to the event sender.
		try {
			mDataHandler.postAndWait(new AccountProviderRunnable(this, account,
					needNew, newPath, action, path), true);
		} catch (Exception e) {
			Logger.e(LOG_TAG, "Exception in onFileAction() - " + action, e);
		}
	}

	private void refreshData(String account, Uri uri) {
		// Only path URIs recognised by FileRequest are refreshed. Anything else returns without
		// sending TRY_STOP.
		if (TextUtils.isEmpty(account) || uri == null || !FileRequest.isPathUri(uri)) {
			return;
		}
		// Starts as a full listing task for the URI. It is swapped for a cursor diff task below
		// when the matching tree is already fully synced and the URI's refresh mode is not FORCE.
		FileInfoSyncTask task = new KssFileInfoSyncTask(this, account, uri,
				null, 1);
		KssFileInfoSyncTask orginTask = (KssFileInfoSyncTask) task;
		KscAccountService accountSevice = getAccountService();
		// The account must be the synced one, logged in and not expired. Otherwise the task is
		// never queued, an error is set on it and TRY_STOP is sent.
		if (TextUtils.equals(account,
				mPreferences.getString(PREF_KEY_SYNCED_ACCOUNT, null))
				&& accountSevice.isLogined(account)
				&& !accountSevice.isAuthExpired(account)) {
			int category = orginTask.dbTask
					.getInt("type");
			// types 0 and 1 belong to the file tree, type 2 to the share tree
			switch (category) {
			case 0:
			case 1:
				// The file tree accepts a null current cursor here, while the share tree also
				// needs a non-empty one before switching to a diff.
				if (orginTask.syncUri.refreshMode != NotifyMode.FORCE
						&& mPreferences.getInt(PREF_KEY_FILE_SYNCED,
								STATE_NOT_SYNCED) == STATE_SYNCED) {
					String cursorHeader = mPreferences.getString(
							PREF_KEY_CURENT_FILE_CURSOR, null);
					task = new CursorSyncTask(this, account,
							cursorHeader, false, uri, null, 1);
				}
				break;
			case 2:
				String shareHeader = mPreferences.getString(
						PREF_KEY_CURENT_SHARE_CURSOR, null);
				if (orginTask.syncUri.refreshMode != NotifyMode.FORCE
						&& mPreferences.getInt(PREF_KEY_SHARE_SYNCED,
								STATE_NOT_SYNCED) == STATE_SYNCED
						&& !TextUtils.isEmpty(shareHeader)) {
					task = new CursorSyncTask(this, account, mPreferences
							.getString(PREF_KEY_CURENT_SHARE_CURSOR, null),
							true, uri, null, 1);
				}
				break;
			}
			addTask(task);
			return;
		}

		orginTask.setError(new ApiError(500001,
				"SyncInfo can't work for account " + account));
		Logger.d(LOG_TAG,
				"The request target account isn't logined or current. Stop sync task.");
		mService.sendEmptyEvent(this, "KscService.TRY_STOP");
	}

	private void addTask(FileInfoSyncTask task) {
		// Before onCreate, or if onCreate never ran, tasks are dropped without notice.
		if (mSyncHandler != null) {
			mSyncHandler.addTask(task);
		}
	}

	private void startSync() {
		KscAccountService accountSevice = getAccountService();
		String account = accountSevice.getCurrentAccount();
		// Returns early without touching any state when there is no usable current account or no
		// network.
		if (TextUtils.isEmpty(account) || !accountSevice.isLogined(account)
				|| accountSevice.isAuthExpired(account)) {
			return;
		}
		if (!NetworkUtils.isNetworkAvailable(mService)) {
			return;
		}

		String oldAccount = mPreferences
				.getString(PREF_KEY_SYNCED_ACCOUNT, null);
		int fileState = mPreferences
				.getInt(PREF_KEY_FILE_SYNCED, STATE_NOT_SYNCED);
		int shareState = mPreferences.getInt(PREF_KEY_SHARE_SYNCED,
				STATE_NOT_SYNCED);

		// Switching to another account first clears the old account's data. Both trees then count
		// as unsynced, whatever the stored states said.
		if (!TextUtils.isEmpty(oldAccount)
				&& !TextUtils.equals(account, oldAccount)) {
			cleanData(oldAccount);
			fileState = STATE_NOT_SYNCED;
			shareState = STATE_NOT_SYNCED;
		}

		// The account is stored and handed to the sync handler before any task is queued, so
		// onPushed and refreshData match against it from now on.
		mPreferences.edit().putString(PREF_KEY_SYNCED_ACCOUNT, account)
				.commit();
		mSyncHandler.setAccountName(account);

		// 4 requests a full sync, 2 a partial one
		int sourceType;
		// Wifi settings are checked first. For example, with the default config, wifi allows only
		// "other" networks and the second source allows all, so the result depends on what
		// NetworkUtils permits.
		if (isNetworkAllowed(true)) {
			sourceType = 4;
		} else if (isNetworkAllowed(false)) {
			sourceType = 2;
		} else {
			return;
		}

		// A part-synced tree is resynced only when a full sync is allowed. For example, fileState
		// 1 with sourceType 2 queues nothing, while with sourceType 4 it is redone.
		if (fileState == STATE_NOT_SYNCED
				|| (fileState == STATE_PART_SYNCED && sourceType == 4)) {
			// Without a current file cursor, a cursor task starting from null is queued. Otherwise
			// a listing of "/" is queued. Both pass this as listener, so onComplete records their
			// result.
			if (mPreferences.getString(PREF_KEY_CURENT_FILE_CURSOR, null) == null) {
				CursorSyncTask cursorTask = new CursorSyncTask(this, account,
						null, false, null, this, sourceType);
				addTask(cursorTask);
			} else {
				Uri uri = FileRequest.buildUriWithMode("/", 0,
						0x7F, FileType.ALL, 1, null);
				KssFileInfoSyncTask infoTask = new KssFileInfoSyncTask(this,
						account, uri, this, sourceType);
				addTask(infoTask);
			}
		}
		// The share tree always gets a listing task rooted at the share root, whatever its cursor.
		if (shareState == STATE_NOT_SYNCED
				|| (shareState == STATE_PART_SYNCED && sourceType == 4)) {
			Uri uri = FileRequest.buildUriWithMode(KssFolder.getShareRoot(), 0,
					0x7F, FileType.ALL, 2, null);
			KssFileInfoSyncTask infoTask = new KssFileInfoSyncTask(this,
					account, uri, this, sourceType);
			addTask(infoTask);
		}
	}

	/**
	 * Clears the synced account, both tree states and all six cursors in one commit. The network
	 * config and part-sync depths are kept.
	 */
	private void resetSyncState() {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(PREF_KEY_FILE_SYNCED, STATE_NOT_SYNCED)
				.putInt(PREF_KEY_SHARE_SYNCED, STATE_NOT_SYNCED)
				.putString(PREF_KEY_SYNCED_ACCOUNT, null)
				.putString(PREF_KEY_OLD_SHARE_CURSOR, null)
				.putString(PREF_KEY_CURENT_SHARE_CURSOR, null)
				.putString(PREF_KEY_LAST_SHARE_CURSOR, null)
				.putString(PREF_KEY_OLD_FILE_CURSOR, null)
				.putString(PREF_KEY_CURENT_FILE_CURSOR, null)
				.putString(PREF_KEY_LAST_FILE_CURSOR, null).commit();

		mSyncHandler.setAccountName(null);
	}

	/**
	 * Cancels only when the account is the synced one, so events for other accounts cannot stop
	 * the running sync.
	 */
	private void stopSync(String account) {
		String syncedAccount = mPreferences
				.getString(PREF_KEY_SYNCED_ACCOUNT, null);
		if (!TextUtils.equals(account, syncedAccount)) {
			return;
		}

		mSyncHandler.cancelAll();
	}

	/**
	 * Uses the current account rather than the synced one. The stored cursor may be null, and no
	 * SyncCompleteListener is passed, so onComplete is not invoked by this call.
	 */
	private void syncDiff(boolean isShare) {
		String account = getAccountService().getCurrentAccount();
		if (TextUtils.isEmpty(account)) {
			return;
		}
		String cursor = null;
		if (isShare) {
			cursor = mPreferences.getString(PREF_KEY_CURENT_SHARE_CURSOR, null);
		} else {
			cursor = mPreferences.getString(PREF_KEY_CURENT_FILE_CURSOR, null);
		}
		CursorSyncTask cursorTask = new CursorSyncTask(this, account, cursor,
				isShare, null, null, 1);
		addTask(cursorTask);
	}

	/**
	 * The order is: cancel queued sync tasks, run a RebuildRunnable on the data thread through
	 * postAndWait, then wipe the stored state. A failed rebuild is logged and the state is reset
	 * anyway.
	 */
	private void cleanData(String account) {
		String syncAccount = mPreferences
				.getString(PREF_KEY_SYNCED_ACCOUNT, null);
		if (!TextUtils.equals(account, syncAccount)) {
			return;
		}

		stopSync(account);
		try {
			mDataHandler.postAndWait(new RebuildRunnable(this), false);
		} catch (Exception e) {
			Logger.e(LOG_TAG, "Unschedule exception in cleanData()", e.getCause());
		}

		resetSyncState();
	}

	ApiClient2 getUnexpiredApi2(String account) {
		return getAccountService().getUnexpiredApi(account);
	}

	/***********************************************************
	 ************************ Other ****************************
	 ***********************************************************/

	KscAccountService getAccountService() {
		if (mAccountService == null) {
			mAccountService = (KscAccountService) mService
					.getSubService("account");
		}
		return mAccountService;
	}

	String getCursor(boolean isShare) {
		String key = isShare ? PREF_KEY_CURENT_SHARE_CURSOR
				: PREF_KEY_CURENT_FILE_CURSOR;
		return mPreferences.getString(key, null);
	}

	void onTaskComplete(FileInfoSyncTask task, boolean success) {
		mSyncHandler.onTaskComplete(task, success);
	}

	/**
	 * A full check needs state 2, while a partial check accepts 1 or 2. For example, state 1 gives
	 * true for isFull false and false for isFull true.
	 */
	boolean isSynced(boolean isShare, boolean isFull) {
		String key = isShare ? PREF_KEY_SHARE_SYNCED : PREF_KEY_FILE_SYNCED;
		int expectVal = isFull ? STATE_SYNCED : STATE_PART_SYNCED;
		return mPreferences.getInt(key, STATE_NOT_SYNCED) >= expectVal;
	}

	int getPartSyncDepth(boolean isShare) {
		// Both trees read a depth of 2 until setPartSyncDepth stores one.
		return isShare ? mPreferences.getInt(PREF_KEY_SHARE_PART_SYNC_DEPTH,
				2) : mPreferences.getInt(
				PREF_KEY_FILE_PART_SYNC_DEPTH,
				2);
	}

	// each source keeps its three mask bits starting at bit sourceIndex
	private boolean getNetConfig(int sourceIndex, int expectMask) {
		int sourceConfig = mPreferences.getInt(PREF_KEY_NETWORK_CONFIG,
				NET_MASK_DEFAULT);
		// Shifts the source's group down to bits 0 to 2 and tests the wanted bits. With the
		// default 60 and sourceIndex 0, (60 & 7 & NET_MASK_MOBILE) is 0, so mobile is off.
		return ((sourceConfig >> sourceIndex) & NET_MASK_ALL & expectMask) != 0;
	}

	boolean isNetworkAllowed(boolean isWifi) {
		if (!NetworkUtils.isNetworkAvailable(mService)) {
			return false;
		}
		int source;
		if (isWifi) {
			source = 0;
		} else {
			source = 3;
		}
		// The OTHER bit works as an on/off switch for the whole source. Only when it is set are
		// the mobile and roaming bits passed to NetworkUtils.
		if (!getNetConfig(source, NET_MASK_OTHER)) {
			return false;
		}

		boolean allowMobile = getNetConfig(source, NET_MASK_MOBILE);
		boolean allowRoaming = getNetConfig(source, NET_MASK_ROAMING);
		return NetworkUtils.isNetworkPermitted(mService, allowMobile, allowRoaming);
	}

	void markAuthExpired(String account) {
		((KscAccountService) mService
				.getSubService("account"))
				.authExpired(account);
	}

	/***********************************************************
	 ********************* Callback/Listener *******************
	 ***********************************************************/
	public void syncTaskGotData(FileInfoSyncTask task, Object file) {
		// Hands a task's fetched data to the data thread, so writes for all tasks happen on one
		// thread in arrival order.
		mDataHandler.postResult(task, file);
	}

	@Override
	public void onComplete(FileInfoSyncTask syncTask, boolean success) {
		// Failed tasks leave the stored state untouched.
		if (!success) {
			return;
		}

		int syncMode = syncTask.mergeSyncMode();
		boolean cf = ((syncMode & 4) != 0);
		boolean cp = ((syncMode & 2) != 0);
		if (syncTask.isSynced()) {
			// When the mode bit already matches the task's own flag of the same value, the stored
			// state is left as it is.
			if ((cf && syncTask.hasFlag(4))
					|| (cp && syncTask.hasFlag(2))) {
				return;
			}

			boolean isShared = syncTask.isShared();
			boolean isFileTask = !isShared;
			SharedPreferences.Editor editor = mPreferences.edit();
			// A full mode wins over a partial one. If neither bit is set, the state is 0 and
			// nothing is written.
			int syncState = cf ? STATE_SYNCED : (cp ? STATE_PART_SYNCED
					: STATE_NOT_SYNCED);
			if (syncState != STATE_NOT_SYNCED) {
				if (isFileTask) {
					int old = mPreferences.getInt(PREF_KEY_FILE_SYNCED,
							STATE_NOT_SYNCED);
					// The state is only raised here. A partial result never overwrites a stored
					// full state.
					if (syncState > old) {
						editor.putInt(PREF_KEY_FILE_SYNCED, syncState);
					}
					// A full file sync is followed at once by a cursor diff of the same tree from
					// the stored cursor.
					if (cf) {
						syncDiff(false);
					}
				}

				if (isShared) {
					int old = mPreferences.getInt(PREF_KEY_SHARE_SYNCED,
							STATE_NOT_SYNCED);
					if (syncState > old) {
						editor.putInt(PREF_KEY_SHARE_SYNCED, syncState);
					}
					if (cf) {
						syncDiff(true);
					}
				}

				// A single commit writes the state change of either tree.
				editor.commit();
			}
		}
	}

	@Override
	public void configNetwork(int sourceIndex, boolean allowOther,
			boolean allowMobile, boolean allowRoaming) {
		// For example, source 3 with only allowOther gives targetMask 4, so mask is 32. With old
		// config 60, ~(7 << 3) & 60 = 4, and the stored value becomes 36, leaving source 0's bits
		// as they were.
		int targetMask = 0;
		if (allowMobile) {
			targetMask |= NET_MASK_MOBILE;
		}
		if (allowRoaming) {
			targetMask |= NET_MASK_ROAMING;
		}
		if (allowOther) {
			targetMask |= NET_MASK_OTHER;
		}

		int oldTargetMask = mPreferences.getInt(PREF_KEY_NETWORK_CONFIG,
				NET_MASK_DEFAULT);
		// replace only the bits of this source, keep the others
		int mask = (0 | targetMask) << sourceIndex;
		int mask2 = ~(NET_MASK_ALL << sourceIndex) & oldTargetMask;
		mask |= mask2;

		// Writes only when the packed value changes.
		if (oldTargetMask != mask) {
			SharedPreferences.Editor edit = mPreferences.edit();
			edit.putInt(PREF_KEY_NETWORK_CONFIG, mask);
			edit.commit();
		}
	}

	@Override
	public void setPartSyncDepth(int root, int share) {
		int defaultDepth = 2;
		// Negative depths clamp to 0, and only the share depth gets the default 2 added. For
		// example, setPartSyncDepth(1, 1) stores 1 for files and 3 for shares.
		int fileTreeDepth = Math.max(0, root);
		int shareTreeDepth = Math.max(0, share);
		shareTreeDepth += defaultDepth;

		mPreferences.edit().putInt(PREF_KEY_FILE_PART_SYNC_DEPTH, fileTreeDepth)
				.putInt(PREF_KEY_SHARE_PART_SYNC_DEPTH, shareTreeDepth)
				.commit();
	}

	public void updateCursor(boolean isShare, String newCursor) {
		// An empty cursor is ignored, so the stored current cursor is never cleared through this
		// method.
		if (TextUtils.isEmpty(newCursor)) {
			Logger.d(LOG_TAG, "cursor is null.");
			return;
		}
		KscService service = mService;
		SharedPreferences preferences = service.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		String oldKey;
		String curKey;
		if (isShare) {
			curKey = PREF_KEY_CURENT_SHARE_CURSOR;
			oldKey = PREF_KEY_OLD_SHARE_CURSOR;
		} else {
			curKey = PREF_KEY_CURENT_FILE_CURSOR;
			oldKey = PREF_KEY_OLD_FILE_CURSOR;
		}

		String currentCursor = preferences.getString(curKey, null);
		// The current cursor moves into the old slot only when the new one differs. For example,
		// current "a" and new "b" store current "b" and old "a", while a repeated "b" writes
		// nothing.
		if (!LangUtils.equals(newCursor, currentCursor)) {
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString(curKey, newCursor).putString(oldKey, currentCursor);
			edit.commit();
		}
	}

}
