/*
 * Queues remote file operations (copy, move, delete, mkdir, document preview, sharing, sync and
 * download links) and runs them one at a time against an account's API client. Each public request
 * packs its arguments into a Message bundle, with the callback or an ActionHolder in obj.
 * addAction files the message in mActionMap under a fresh id and then wakes the handler with
 * MSG_ID_NEXT. nextAction hands messages out in id order, and doAction executes one and reports
 * its Result to the callback. The id counters, guarded by this object's lock, drive cancellation
 * and decide whether the host must keep the service alive, while account events clear or measure
 * the per-account document cache.
 */
package cn.sybedor.android.service.impl;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.sybedor.android.logging.Logger;
import cn.sybedor.android.provider.KssFile;
import cn.sybedor.android.sdk.DocumentType;
import cn.sybedor.android.sdk.api.ApiClient2;
import cn.sybedor.android.sdk.api.ShareAccess;
import cn.sybedor.android.sdk.exception.ApiInitException;
import cn.sybedor.android.sdk.exception.SybedorApiException;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.SubService;
import cn.sybedor.android.service.aidl.IAccountService;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.IFileOperService;
import cn.sybedor.android.service.aidl.IProgressListener;
import cn.sybedor.android.service.aidl.Result;
import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.android.utils.ZipUtils;

import java.io.File;
import java.io.IOException;

public class KscFileOperService extends IFileOperService.Stub implements
		SubService {
	private static final String LOG_TAG = "KscActionService";
	
	/**
	 * Bundle keys for request arguments: EXTRA_FROM carries the source or target path for every
	 * action, and EXTRA_TO carries the destination path, or the receiver for shareTo.
	 */
	private static final String EXTRA_NAME = "name";
	private static final String EXTRA_FROM = "from";
	private static final String EXTRA_TO = "to";
	private static final String EXTRA_ACCESS_CODE = "access_code";
	private static final String EXTRA_CONV_TYPE = "conv_type";
	
	/**
	 * Relative directory holding each account's downloaded documents; it is also the base that
	 * isInsideDocumentDir checks account folders against.
	 */
	private static final String DOCUMENT_SUB_PATH = "document_cache";
	
	/**
	 * MSG_ID_NEXT is the wake-up message that addAction sends to the handler; the other codes are
	 * Message.what values that pick the branch in doAction.
	 */
	static final int MSG_ID_NEXT = 0;
	private static final int MSG_ID_COPY = 1;
	private static final int MSG_ID_MOVE = 2;
	private static final int MSG_ID_DELETE = 3;
	private static final int MSG_ID_MKDIRS = 4;
	private static final int MSG_ID_DOCUMENT_VIEW = 5;
	private static final int MSG_ID_SHARE_TO = 6;
	private static final int MSG_ID_SHARE_LINK = 7;
	private static final int MSG_ID_SYNC_FILE = 8;
	private static final int MSG_ID_DOWNLOAD_LINK = 9;
	
	/**
	 * Pending requests keyed by action id; an entry leaves when nextAction dequeues it or when
	 * cancelAction drops it.
	 */
	private final SparseArray mActionMap;
	private final KscService mService;
	
	/**
	 * Created lazily by getHandler on the service's API looper, so every action runs on that
	 * looper's one thread.
	 */
	private Handler mHandler;
	
	/**
	 * mCurrentId is the id most recently dequeued, mLatestId the last id issued, mRunningId the id
	 * executing (-1 when none), and mCanceledId an id flagged after dequeue but before it starts.
	 */
	private int mCurrentId;
	private int mLatestId;
	private int mRunningId;
	private int mCanceledId;
	
	public KscFileOperService(KscService service) {
		mService = service;
		mActionMap = new SparseArray();
	}
	
	/**
	 * Names the account sub-service, which getApi and accountExpired fetch by the same name.
	 */
	public static String[] getDepends() {
		return new String[]{"account"};
	}
	
	/**
	 * 对传入的参数作判空检查, 有空值时抛出异常.
	 * */
	private static void assertParams(String... params) {
		// A null or empty argument list passes; otherwise any null or empty string throws
		// IllegalArgumentException, which doAction catches into the result.
		if (params == null || params.length <= 0) return;
		
		for(String param : params) {
			if (TextUtils.isEmpty(param)) {
				throw new IllegalArgumentException("Invalid params.");
			}
		}
	}
	
	/**
	 * Runs one dequeued request and returns its Result, also delivering it to the callback when
	 * one is attached. Errors raised before the try (no bundle, empty account) propagate to the
	 * caller and never reach the callback; anything thrown later is logged and stored as the
	 * result's error.
	 */
	final Result doAction(Message msg, boolean isRetry) {
		Result result = new Result();
		// A null message and a message without data both fail the check below.
		Bundle data = msg == null? null : msg.peekData();
		if (data == null) {
			throw new IllegalArgumentException("Invalid params.");
		}
		String account = data.getString("IKscService.ACCOUNT");
		String from = data.getString(EXTRA_FROM);
		String to = data.getString(EXTRA_TO);
		if (TextUtils.isEmpty(account)) {
			throw new IllegalArgumentException("account should not be empty.");
		}
		
		IProgressListener progress = null;
		ActionCanceler canceler = null;
		ICallback cb = null;
		// Document views wrap callback, progress listener and canceler in an ActionHolder; every
		// other request puts the bare ICallback in obj.
		if (msg.obj instanceof ActionHolder) {
			ActionHolder holder = (ActionHolder) msg.obj;
			cb = holder.callback;
			progress = holder.progress;
			canceler = holder.canceler;
		} else if (msg.obj instanceof ICallback) {
			cb = (ICallback) msg.obj;
		}
		
		ApiClient2 api = getApi(account);
		try {
			if (api == null) {
				throw new ApiInitException(500001, "Miss valid API, please login again!");
			}
			
			// A request that cancelAction flagged while it was current but not yet running is
			// aborted here through InterruptedException. Otherwise it becomes mRunningId, so a
			// later cancel interrupts the looper thread instead.
			synchronized (this) {
				if (mCanceledId == mCurrentId) {
					throw new InterruptedException();
				}
				mRunningId = mCurrentId;
			}
			
			// An unrecognized what code runs no branch, and the callback receives an empty Result.
			switch(msg.what) {
			case MSG_ID_COPY:
				assertParams(from, to);
				_doCopy(api, account, from, to, result);
				break;
			case MSG_ID_MOVE:
				assertParams(from, to);
				_doMove(api, account, from, to, result);
				break;
			case MSG_ID_DELETE:
				assertParams(from);
				_doDelete(api, account, from, result);
				break;
			case MSG_ID_MKDIRS:
				assertParams(from);
				_doMakeDir(api, account, from, result);
				break;
			case MSG_ID_DOCUMENT_VIEW:
				String convType = data.getString(EXTRA_CONV_TYPE);
				assertParams(from, convType);
				_doDocumentView(api, account, convType, from, progress, result);
				break;
			case MSG_ID_SHARE_TO:
				assertParams(from, to);
				_doShareTo(api, account, from, to, result);
				break;
			case MSG_ID_SHARE_LINK:
				assertParams(from);
				String accessCode = data.getString(EXTRA_ACCESS_CODE);
				String name = data.getString(EXTRA_NAME);
				_doShareLink(api, account, from, name, accessCode, result);
				break;
			case MSG_ID_SYNC_FILE:
				_doSyncFile(api, account, data.getString(EXTRA_FROM), result);
				break;
				
			case MSG_ID_DOWNLOAD_LINK:
				from = data.getString(EXTRA_FROM);
				assertParams(from);
				_doGenerateDownloadLink(api, account, from, result);
				break;
			}
			
		    synchronized (this) {
		    	mRunningId = -1;
			}
		} catch (Throwable e) {
			Logger.e(LOG_TAG, "Meet exception when handle action.", e);
			result.setError(e);
			if (e instanceof InterruptedException) {
				if (canceler != null) {
					canceler.cancel();
				}
			}
			
			if (e instanceof SybedorApiException) {
				int code = ((SybedorApiException) e).getErrorCode();
				// Error code 240106 gets one auth refresh and a retry. If the refresh throws, or
				// the retried action hits the code again, the account is reported expired.
				if (code == 240106) {
					if (isRetry) {
						accountExpired(account);
					} else {
						try {
							api.refreshAuth();
							// The retry passes isRetry true, so recursion is at most one level
							// deep; it answers the callback itself.
							return doAction(msg, true);
						} catch (Throwable e1) {
							accountExpired(account);
						}
					}
				}
			}
		} finally {
			synchronized (this) {
				mRunningId = -1;
			}
		}
		
		// Reached after caught errors too, so the callback sees each failure stored above; a
		// RemoteException from the callback is only logged.
		if (cb != null) {
			try {
				cb.done(result);
			} catch (RemoteException e) {
				Logger.e(LOG_TAG, "Unscheduled exception.", e);
			}
		}
		
		return result;
	}
	
	/**
	 * Looks up the account sub-service on each call; a null client for the account becomes an
	 * ApiInitException inside doAction.
	 */
	private ApiClient2 getApi(String account) {
		return ((KscAccountService)mService.getSubService(
				"account")).getApi(account);
	}
	
	private void accountExpired(String account) {
		((KscAccountService)mService.getSubService(
				"account")).authExpired(account);
	}
	
	/*=========================Do actions==========================*/
	private void _doCopy(ApiClient2 api, String account, String from, String to,
			Result result) {
		// The COPY event with old and new paths goes out through mService.syncSendEvent only after
		// api.copy returns; if the copy throws, no event is sent.
		api.copy(from, to);
		Intent intent = new Intent("IFileInfoService.COPY");
		intent.putExtra("IKscService.ACCOUNT", account);
		intent.putExtra("IFileInfoService.PATH", from);
		intent.putExtra("IFileInfoService.NEW_PATH", to);
		mService.syncSendEvent(this, intent);
	}
	
	private void _doMove(ApiClient2 api, String account, String from, String to,
			Result result) {
		// Same pattern as copy: the MOVE event is sent only once api.move returns.
		api.move(from, to);
		Intent intent = new Intent("IFileInfoService.MOVE");
		intent.putExtra("IKscService.ACCOUNT", account);
		intent.putExtra("IFileInfoService.PATH", from);
		intent.putExtra("IFileInfoService.NEW_PATH", to);
		mService.syncSendEvent(this, intent);
	}
	
	private void _doDelete(ApiClient2 api, String account, String path, 
			Result result) {
		// The DELETE event is sent only after api.delete returns without throwing.
		api.delete(path, true);
		Intent intent = new Intent("IFileInfoService.DELETE");
		intent.putExtra("IKscService.ACCOUNT", account);
		intent.putExtra("IFileInfoService.PATH", path);
		mService.syncSendEvent(this, intent);
	}
	
	void _doMakeDir(ApiClient2 api, String account, String path, 
			Result result) {
		api.createFolder(path);
		Intent intent = new Intent("IFileInfoService.MKDIR");
		intent.putExtra("IKscService.ACCOUNT", account);
		intent.putExtra("IFileInfoService.PATH", path);
		mService.syncSendEvent(this, intent);
	}
	
	private void _doShareTo(ApiClient2 api, String account, String sourcePath, 
			String targetName, Result result) {
		// The share is created with write access, and the id it returns becomes the string result.
		String shareId = api.shareTo(sourcePath, targetName, ShareAccess.write);
		result.setStringResult(shareId);
	}
	
	private void _doShareLink(ApiClient2 api, String account, String sourcePath, 
			String name, String accessCode,  Result result) {
		// The URL and the access code go into the result bundle only when non-empty, so clients
		// must allow for either key being absent.
		String url = api.createShareLink(sourcePath, name, accessCode);
		Bundle bundle = result.getBundle();
		if (!TextUtils.isEmpty(url)) {
			bundle.putString("FileOperServ.URL", url);
		}
		if(!TextUtils.isEmpty(accessCode)){
			bundle.putString(EXTRA_ACCESS_CODE, accessCode);
		}
	}
	
	private void _doGenerateDownloadLink(ApiClient2 api, String account, String sourcePath, 
			Result result) {
		String url= api.getDownloadLink(sourcePath);
		Bundle bundle = result.getBundle();
		if (!TextUtils.isEmpty(url)) {
			bundle.putString("FileOperServ.URL", url);
		}
	}
	
	private void _doDocumentView(ApiClient2 api, String account, String convType, 
			String fullPath, IProgressListener progress, Result result) {
		// Downloads the converted document as a zip named after the path's hash and unzips it
		// beside itself; for example, a path hashing to 12345 yields <cache>/12345.zip, extracted
		// into <cache>/12345.
		File parent = getDocumentPath(account);
		String targetPath = parent.getAbsolutePath() + "/" 
				+ fullPath.hashCode() + ".zip";
		// Progress reports pass through DownloadProgressAdapter to the client's listener, which is
		// null unless the holder supplied one.
		api.downloadDocument(KssFile.makeRequestPath(mService.getContentResolver(), 
				fullPath), DocumentType.parse(convType), 
				true, targetPath, new DownloadProgressAdapter(this, progress));
		// An unzip failure is only logged, so the callback still gets a result without error and
		// without an HTML path.
		try {
			String htmlPath = unzip(targetPath);
			Bundle bundle = new Bundle();
			bundle.putString("IFileInfoService.PATH", htmlPath);
			result.setParcelableResult(bundle);
		} catch (Exception e) {
			Logger.e(LOG_TAG, "_doDocumentView", e);
		}
	}
	
	private void _doSyncFile(ApiClient2 api, String account, String fullPath, 
			Result result) {
		// The eTag returned by the server becomes the string result.
		String eTag = api.syncFile(fullPath);
		result.setStringResult(eTag);
	}
	
	/*==================Action SubQueue==========================*/
	private int addAction(Message msg) {
		// The first id issued is 0, because mLatestId starts at -1. Reserving the id and storing
		// the message under one lock means nextAction never sees an id without its message.
		int id = 0;
		synchronized (this) {
			id = mLatestId + 1;
			mLatestId = id;
			mActionMap.put(id, msg);
		}
		Handler h = getHandler();
		// Removing any pending MSG_ID_NEXT before sending keeps at most one wake-up queued,
		// however many actions are added.
		h.removeMessages(MSG_ID_NEXT);
		h.sendEmptyMessage(MSG_ID_NEXT);
		return id;
	}
	
	/**
	 * Advances mCurrentId until it finds a stored message, skipping ids that cancelAction removed,
	 * and returns null once the map is empty. For example, with ids 0, 1 and 2 queued and 1
	 * cancelled, successive calls yield 0 and then 2.
	 */
	final synchronized Message nextAction() {
		Message msg = null;
		while(msg == null && mActionMap.size() > 0) {
			msg = (Message)mActionMap.get(++mCurrentId);
			mActionMap.remove(mCurrentId);
		}
		
		return msg;
	}
	
	private synchronized boolean isEmpty() {
		// Idle only when every issued id has been dequeued, nothing is left queued and nothing runs.
		return mCurrentId == mLatestId && mActionMap.size() <= 0 && mRunningId == -1;
	}
		
	/**
	 * Synchronized so that concurrent binder calls create only one handler.
	 */
	private synchronized Handler getHandler() {
		if (mHandler == null) {
			mHandler = new ActionHandler(this, mService.getApiLooper());
		}
		return mHandler;
	}

	/*======================callbacks implements==========================*/

	@Override
	public void onStart() {}

	@Override
	public void onCreate() {
		// Every counter starts at -1, so the first issued id is 0 and no real id matches the
		// running or cancel markers.
		mCurrentId = -1;
		mCanceledId = -1;
		mLatestId = -1;
		mRunningId = -1;
		
		// Subscribes to account events so the per-account document cache is deleted along with the
		// account's data and counted in its data size.
		mService.registerEventListener("IAccountService.GET_DATA_SIZE", this);
		mService.registerEventListener("IAccountService.DELETE", this);
		mService.registerEventListener("IAccountService.CLEAN_DATA", this);
		mService.registerEventListener("IAccountService.SPACE_CHANGED", this);
	}

	@Override
	public void onDestroy() {
		mService.unregisterEventListener("IAccountService.GET_DATA_SIZE", this);
		mService.unregisterEventListener("IAccountService.DELETE", this);
		mService.unregisterEventListener("IAccountService.CLEAN_DATA", this);
		mService.unregisterEventListener("IAccountService.SPACE_CHANGED", this);
	}
	
	@Override
	public long needKeepService() {
		return isEmpty()? 0 : -1;
	}

	@Override
	public void onReceiveAction(Intent intent) {
	}

	@Override
	public void onReceiveEvent(SubService source, Intent intent) {
		// Only events from the account sub-service are handled; a null source and any other source
		// are ignored.
		if (source == null) return;
		
		String action = intent.getAction();
		
		if (source instanceof IAccountService) {
			String account = intent.getStringExtra("IKscService.ACCOUNT");
			if (TextUtils.equals(action, "IAccountService.CLEAN_DATA")
					|| TextUtils.equals(action, "IAccountService.DELETE")) {
				cleanDocument(account);
				return;
			}
			
			if (TextUtils.equals(action, "IAccountService.GET_DATA_SIZE")) {
				// Adds this service's cache size to whatever earlier listeners put in the intent,
				// counting a negative value as 0; for example, an incoming 2048 plus 1024 of cache
				// writes back 3072.
				long size = intent.getLongExtra("IAccountService.SIZE", 0);
				size = Math.max(0, size);
				size += computeUserDataSize(account);
				intent.putExtra("IAccountService.SIZE", size);
				return;
			}
		}
	}

	@Override
	public void onEventSent(Intent intent) {
	}
	
	/*==================External Interface==============================*/

	/**
	 * 发出复制动作
	 * @param account 用户账号
	 * @param srcPath 源路径
	 * @param dstPath 目的路径
	 * @param callback 同客户端交流回调数据
	 */
	@Override
	public int copy(String account, String srcPath, String dstPath,
			ICallback callback) {
		// The callback rides in obj, where doAction reads it and sends it the Result.
		Message msg = getHandler().obtainMessage(MSG_ID_COPY, callback);
		Bundle data = msg.getData();
		data.putString("IKscService.ACCOUNT", account);
		data.putString(EXTRA_FROM, srcPath);
		data.putString(EXTRA_TO, dstPath);
		return addAction(msg);
	}

	/**
	 * 发出移动动作
	 * @param account 用户账号
	 * @param srcPath 源路径
	 * @param dstPath 目的路径
	 * @param callback 同客户端交流回调数据
	 */
	@Override
	public int move(String account, String srcPath, String dstPath,
			ICallback callback) {
		Message msg = getHandler().obtainMessage(MSG_ID_MOVE, callback);
		Bundle data = msg.getData();
		data.putString("IKscService.ACCOUNT", account);
		data.putString(EXTRA_FROM, srcPath);
		data.putString(EXTRA_TO, dstPath);
		return addAction(msg);
	}
	
	/**
	 * 发出删除动作
	 * @param account 用户账号
	 * @param path 路径
	 * @param callback 同客户端交流回调数据
	 */
	@Override
	public int delete(String account, String path, ICallback callback) {
		Message msg = getHandler().obtainMessage(MSG_ID_DELETE, callback);
		Bundle data = msg.getData();
		data.putString("IKscService.ACCOUNT", account);
		data.putString(EXTRA_FROM, path);
		return addAction(msg);
	}
	
	/**
	 * 发出创建目录动作
	 * @param account 用户账号
	 * @param dirPath 路径
	 * @param callback 同客户端交流回调数据
	 */
	@Override
	public int mkdirs(String account, String dirPath, ICallback callback) {
		Message msg = getHandler().obtainMessage(MSG_ID_MKDIRS, callback);
		Bundle data = msg.getData();
		data.putString("IKscService.ACCOUNT", account);
		data.putString(EXTRA_FROM, dirPath);
		return addAction(msg);
	}

	/**
	 * 发起查看文档的action
	 * @param account 用户账号
	 * @param convType 查看文档的类型
	 * @param path 路径
	 * @param callback 查看结果动作完成后跟客户端交流回调数据
	 */
	@Override
	public int documentView(String account, String convType, String path,
			ICallback callback, IProgressListener progrss) {
		ActionHolder holder = new ActionHolder(this);
		holder.callback = callback;
		holder.progress = progrss;
		// The canceler is built from the same account and path that the download uses.
		holder.canceler = new DocumentPathHolder(this, account, path);
		
		Message msg = getHandler().obtainMessage(MSG_ID_DOCUMENT_VIEW, holder);
		Bundle data = msg.getData();
		data.putString(EXTRA_FROM, path);
		data.putString(EXTRA_CONV_TYPE, convType);
		data.putString("IKscService.ACCOUNT", account);
		return addAction(msg);
	}
	
	/**
	 * 取消动作
	 * @param actionId 动作id
	 */
	@Override
	public synchronized boolean cancelAction(int actionId) {
		// Handles three cases. A still-queued id is removed and its message recycled. The running
		// id interrupts the looper thread. The id just dequeued but not yet started is flagged for
		// doAction's check. Only the queued case returns true.
		boolean isFound = false;
		Message msg = (Message) mActionMap.get(actionId);
		isFound = msg != null;
		if (isFound){
			mActionMap.remove(actionId);
			msg.recycle();
		}else if (actionId == mRunningId){
			try{
				getHandler().getLooper().getThread().interrupt();
			}catch(Throwable e){	
			}
		}else if (actionId == mCurrentId){
			mCanceledId = actionId;
		}
		return isFound;
	}
	
	/**
	 * Shares a file with a receiver; the callback result holds the returned id.
	 * 
	 * @param account
	 * @param path
	 * @param receiver
	 * @param callback
	 * @return the action id
	 */
	@Override
	public int shareTo(String account, String path,
			String receiver, ICallback callback) {
		Message msg = getHandler().obtainMessage(MSG_ID_SHARE_TO, callback);
		Bundle data = msg.getData();
		data.putString("IKscService.ACCOUNT", account);
		data.putString(EXTRA_FROM, path);
		data.putString(EXTRA_TO, receiver);
		return addAction(msg);
	}
	
	/**
	 * Creates a share link, returned in the callback.
	 * <br>If no error, the result bundle holds the url under
	 *         <b><code>FileOperServ.URL</code></b> 
	 * 
	 * @param account
	 * @param path
	 * @param name
	 * @param accessCode
	 * @param callback
	 * @return the action id
	 */
	@Override
	public int shareLink(String account, String path, String name, 
			String accessCode, ICallback callback) {
		Message msg = getHandler().obtainMessage(MSG_ID_SHARE_LINK, callback);
		Bundle data = msg.getData();
		data.putString("IKscService.ACCOUNT", account);
		data.putString(EXTRA_FROM, path);
		data.putString(EXTRA_ACCESS_CODE, accessCode);
		data.putString(EXTRA_NAME, name);
		return addAction(msg);
	}
	
	@Override
	public int syncFile(String account, String path, ICallback callback) {
		Message msg = getHandler().obtainMessage(MSG_ID_SYNC_FILE, callback);
		Bundle data = msg.getData();
		data.putString("IKscService.ACCOUNT", account);
		data.putString(EXTRA_FROM, path);
		return addAction(msg);
	}	
	
	@Override
	public int generateDownlondLink(String account, String path, ICallback callback) {
		Message msg = getHandler().obtainMessage(MSG_ID_DOWNLOAD_LINK, callback);
		Bundle data = msg.getData();
		data.putString("IKscService.ACCOUNT", account);
		data.putString(EXTRA_FROM, path);
		return addAction(msg);
	}
	
	/**
	 * Resolves the account's folder under document_cache, trying getStorageDir with true first and
	 * falling back to false. It returns null when the account name would leave the cache directory
	 * (as "../x" does) or when no storage is found.
	 */
	final File getDocumentPath(String account) {
		File sub = new File(DOCUMENT_SUB_PATH, account);
		if (!isInsideDocumentDir(sub)) {
			Logger.e(LOG_TAG, "Invalid account for document path.", null);
			return null;
		}
		String path = sub.getPath();
		File file = FileUtils.getStorageDir(mService, path, true);
		if (file == null) {
			file = FileUtils.getStorageDir(mService, path, false);
		}
		
		if (file != null) {
			FileUtils.setPermissions(file.getAbsolutePath(), 509, 
					-1, -1);
		}
		return file;
	}
	
	private static boolean isInsideDocumentDir(File sub) {
		try {
			String base = new File(DOCUMENT_SUB_PATH).getCanonicalPath();
			String target = sub.getCanonicalPath();
			// Requiring a separator after the base rejects the base itself and sibling names that
			// share its prefix, such as document_cache2.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	private synchronized void cleanDocument(String account) {
		File dir = getDocumentPath(account);
		if (dir != null) {
			FileUtils.deleteRecursively(dir);
		}
	}
	
	/**
	 * Sums the sizes of the entries directly in the account's cache directory, giving 0 if the
	 * directory is missing or cannot be listed.
	 */
	private long computeUserDataSize(String account) {
		File dir = getDocumentPath(account);
		long size = 0;
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			for(File file : files) {
				size += FileUtils.getSize(file);
			}
		}
		
		return size;
	}
    
	private static String unzip(String zipPath) throws IOException {
		// Extracts into a folder named after the zip without its extension (/c/123.zip becomes
		// /c/123) and returns the first top-level .html entry in listing order, or null if there
		// is none.
		final String destFolderPath = zipPath.substring(0, zipPath.lastIndexOf("."));
		ZipUtils.unzip(new File(zipPath), destFolderPath);
		File destFolder = new File(destFolderPath);
		String[] files = destFolder.list();
		if(files != null){
			for (String file : files) {
				if (file.endsWith(".html")) {
					return destFolderPath + "/" + file;
				}
			}
		}
		return null;
	}
}
