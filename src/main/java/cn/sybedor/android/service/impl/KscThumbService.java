package cn.sybedor.android.service.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.SubService;
import cn.sybedor.android.service.aidl.FileStoreInfo;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.IThumbService;
import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.android.utils.NetworkUtils;

import java.io.File;

public class KscThumbService extends IThumbService.Stub implements SubService {

	private static final int DEF_THUMB_WIDTH = 240;

	private static final int DEF_THUMB_HEIGHT = 240;

	public static final int LEVEL_UI = 0;

	public static final int LEVEL_BACKGOUND = 1;

	public static final int LEVEL_SYNC = 2;

	private final KscService mService;

	private final SharedPreferences mPreferences;

	private Looper mServiceLooper;

	private final ThumbStore mInternal;

	private final ThumbStore mExternal;

	private final ThumbTaskHandler mHandler;

	private static final String PREF_NAME = "ksc_thumb_serv";
	private static final String PREF_KEY_INT_CACHE_COUNT = "int_cache_count";
	private static final String PREF_KEY_INT_CACHE_SIZE = "int_cache_size";
	private static final String PREF_KEY_EXT_CACHE_COUNT = "ext_cache_count";
	private static final String PREF_KEY_EXT_CACHE_SIZE = "ext_cache_size";
	private static final String PREF_KEY_NORMAL_NETWORK = "normal_network";
	private static final String PREF_KEY_SYNC_NETWORK = "sync_network";
	private static final String PREF_KEY_DEF_THUMB_WIDTH = "def_thumb_width";
	private static final String PREF_KEY_DEF_THUMB_HEIGHT = "def_thumb_height";

	private static final int DEF_INT_CACHE_COUNT = 30;
	private static final long DEF_INT_CACHE_SIZE = 200 * 1024;
	private static final int DEF_EXT_CACHE_COUNT = 3000;
	private static final long DEF_EXT_CACHE_SIZE = 20 * 1024 * 1024;
	private static final int DEF_SYNC_NETWORK = 2;
	private static final int DEF_NORMAL_NETWORK = 4;

	private static final String THUMB_SUB_PATH = "thumb_cache";

	private File mExternalCacheDir = null;

	private File mInternalCacheDir = null;

	public KscThumbService(KscService service) {
		mService = service;

		mPreferences = mService.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		// Unset preferences fall back to 30 files or 200 KiB internally and 3000 files or 20 MiB
		// externally.
		int iCount = mPreferences.getInt(PREF_KEY_INT_CACHE_COUNT, DEF_INT_CACHE_COUNT);
		long iSize = mPreferences.getLong(PREF_KEY_INT_CACHE_SIZE, DEF_INT_CACHE_SIZE);
		int eCount = mPreferences.getInt(PREF_KEY_EXT_CACHE_COUNT, DEF_EXT_CACHE_COUNT);
		long eSize = mPreferences.getLong(PREF_KEY_EXT_CACHE_SIZE, DEF_EXT_CACHE_SIZE);

		// The thread must be running, otherwise getLooper() returns null
		HandlerThread thread = new HandlerThread("Servic - Thumb (DB)");
		thread.start();
		mServiceLooper = thread.getLooper();
		// Both stores share the single thread's looper. Directories are resolved here without
		// being created.
		mInternal = new ThumbStore(service, mServiceLooper, getCacheDir(false, false), iCount,
				iSize);
		mExternal = new ThumbStore(service, mServiceLooper, getCacheDir(true, false), eCount,
				eSize);
		mHandler = new ThumbTaskHandler(this);
	}

	private void cleanData(String metaName) {
		KscAccountService aService = (KscAccountService) mService
				.getSubService("account");
		// Both caches are wiped only when the given account is logged in.
		if (aService.isLogined(metaName)) {
			mInternal.clear();
			mExternal.clear();
		}
	}

	/**
	 * The resolved directory is remembered per storage kind, so the storage root is looked up
	 * once. With create set, a plain file in its place is deleted and missing directories are
	 * made. Returns null if either step fails or anything throws.
	 */
	private File getCacheDir(boolean external, boolean create) {
		File cache = null;
		if (external) {
			cache = mExternalCacheDir;
		} else {
			cache = mInternalCacheDir;
		}

		try {

			if (cache == null) {
				File root = FileUtils.getStorageDir(mService, external, false);
				cache = new File(root, THUMB_SUB_PATH);
				if (external) {
					mExternalCacheDir = cache;
				} else {
					mInternalCacheDir = cache;
				}
			}

			if (create) {
				if (cache.exists() && !cache.isDirectory()) {
					if (!cache.delete()) {
						cache = null;
					}
				}

				if (cache != null && !cache.exists()) {
					if (!cache.mkdirs()) {
						cache = null;
					}
				}
			}
		} catch (Exception e) {
			cache = null;
		}

		return cache;
	}

	/**
	 * These are the sub-services cast and used by cleanData and findThumbPath.
	 */
	public static String[] getDepends() {
		return new String[] { "account", "local_file" };
	}

	/**
	 * The external store is asked first and the internal one is the fallback. Both get the same
	 * external flag.
	 */
	private synchronized File getFromCache(String sha1, boolean external) {
		File file = mExternal.getThumb(sha1, external);
		if (file == null) {
			file = mInternal.getThumb(sha1, external);
		}
		return file;
	}

	int getDefThumbHeight() {
		return mPreferences.getInt(PREF_KEY_DEF_THUMB_HEIGHT, DEF_THUMB_HEIGHT);
	}

	File getThumbFile(String sha1, int wantedWidth, int wantedHeight, File orign, boolean external) {
		File file = (external ? mExternal : mInternal).putThumb(sha1, wantedWidth, wantedHeight,
				orign);
		return file;
	}

	String findThumbPath(String meta, String path, String sha1, int wantedWidth, int wantedHeight,
			boolean external) {
		if (!TextUtils.isEmpty(meta) && !TextUtils.isEmpty(path)) {
			KscLocalFileService fileService = (KscLocalFileService) mService
					.getSubService("local_file");
			FileStoreInfo info = fileService.getInfo(meta, path);
			String local = (info == null) ? null : info.getLocalPath();
			File file = TextUtils.isEmpty(local) ? null : new File(local);
			// A local copy of the original file, if readable, is returned as is, whatever its
			// size, before any cache lookup.
			if (file != null && file.exists() && file.isFile() && file.canRead()) {
				return local;
			}
		}
		if (TextUtils.isEmpty(sha1))
			return null;
		File file = getFromCache(sha1, external);
		if (file != null && file.exists() && file.isFile() && file.canRead()) {
			// Cached file names carry the thumb size: <name>_<width>_<height> plus a 4-char suffix
			String name = file.getName();
			name = name.substring(0, name.length() - 4);
			String[] sizes = name.split("_");
			int width = Integer.parseInt(sizes[1]);
			int height = Integer.parseInt(sizes[2]);
			// A wanted size of zero or less accepts any cached width or height.
			if ((width >= wantedWidth || wantedWidth <= 0)
					&& (height >= wantedHeight || wantedHeight <= 0)) {
				return file.getAbsolutePath();
			}
		}
		return null;
	}

	int getDefThumbWidth() {
		return mPreferences.getInt(PREF_KEY_DEF_THUMB_WIDTH, DEF_THUMB_WIDTH);
	}

	public boolean checkNetwork(boolean isSync) {
		String name = (isSync ? PREF_KEY_SYNC_NETWORK : PREF_KEY_NORMAL_NETWORK);
		int ndefValue = (isSync ? DEF_SYNC_NETWORK : DEF_NORMAL_NETWORK);

		int nvalue = mPreferences.getInt(name, ndefValue);
		int nclass = NetworkUtils.getNetworkClass(mService);

		// Mode 1 needs a network class above 1, mode 2 rejects classes -1 and 0, and modes 3 and 4
		// reject only -1. Mode 0 and any other stored value reject every network.
		switch (nvalue) {
		case 1:
			return (nclass != -1) && (nclass != 0) && (nclass != 1);
		case 2:
			return (nclass != -1) && (nclass != 0);
		case 3:
		case 4:
			return nclass != -1;
		default:
			return false;
		}

	}

	// =====================================================================//
	// For IThumbService.Stub
	// =====================================================================//
	@Override
	public String fetchThumb(String metaName, String fullPath, String sha1, int predictWidth,
			int predictHeight) {
		// This lookup always uses the external flag.
		return findThumbPath(metaName, fullPath, sha1, predictWidth, predictHeight, true);
	}

	@Override
	public void loadThumb(String metaName, String fullPath, String sha1, int predictWidth,
			int predictHeight, Bundle params, ICallback callback) {
		loadThumb(metaName, fullPath, sha1, predictWidth, predictHeight, params, callback,
				LEVEL_UI);
	}

	// =====================================================================//
	// Public Methods
	// =====================================================================//
	public void loadThumb(String metaName, String fullPath, String sha1, int predictWidth,
			int predictHeight, Bundle params, ICallback callback, int priority) {
		// The task is built before the lookup, so a cache hit is delivered through the same
		// callback as a finished download.
		ThumbTask task = new ThumbTask(mHandler, mService, metaName, fullPath,
				sha1, predictWidth, predictHeight, params, callback, priority);

		String path = fetchThumb(metaName, fullPath, sha1, predictWidth, predictHeight);
		if (!TextUtils.isEmpty(path)) {
			task.notifyDone(path, null);
		} else {
			mHandler.addTask(task, false);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see cn.sybedor.android.service.aidl.IThumbService#configCacheSize(boolean, long, int)
	 */
	@Override
	public void configCacheSize(boolean isInternal, long size, int maxCount) {
		if (isInternal) {
			// Limits are saved before being applied, so a later construction starts from the same
			// values.
			mPreferences.edit().putLong(PREF_KEY_INT_CACHE_SIZE, size)
					.putInt(PREF_KEY_INT_CACHE_COUNT, maxCount).commit();
			mInternal.setLimits(maxCount, size);
		} else {
			mPreferences.edit().putLong(PREF_KEY_EXT_CACHE_SIZE, size)
					.putInt(PREF_KEY_EXT_CACHE_COUNT, maxCount).commit();
			mExternal.setLimits(maxCount, size);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see cn.sybedor.android.service.aidl.IThumbService#configDefaultThumbSize(int, int)
	 */
	@Override
	public void configDefaultThumbSize(int width, int height) {
		// A width or height of zero or less falls back to 240.
		int w = width <= 0 ? DEF_THUMB_WIDTH : width;
		int h = height <= 0 ? DEF_THUMB_HEIGHT : height;
		mPreferences.edit().putInt(PREF_KEY_DEF_THUMB_WIDTH, w)
				.putInt(PREF_KEY_DEF_THUMB_HEIGHT, h).commit();
	}

	/*
	 * (non-Javadoc)
	 * @see cn.sybedor.android.service.aidl.IThumbService#configNetwork(int, int)
	 */
	@Override
	public void configNetwork(int normalMode, int syncMode) {
		SharedPreferences.Editor editor = mPreferences.edit();
		// A mode outside 0 to 4 leaves the stored mode unchanged. A stored 0 makes checkNetwork
		// reject every network.
		if (normalMode >= 0 && normalMode <= 4) {
			editor.putInt(PREF_KEY_NORMAL_NETWORK, normalMode);
		}
		if (syncMode >= 0 && syncMode <= 4) {
			editor.putInt(PREF_KEY_SYNC_NETWORK, syncMode);
		}

		editor.commit();
	}

	// =====================================================================//
	// For SubService
	// =====================================================================//
	@Override
	public void onCreate() {
		mService.registerEventListener("KscService.MOUNT_STATE", this);
		mService.registerEventListener("IAccountService.CLEAN_DATA", this);

		// Listeners are registered before the stores start initialising, so a mount change during
		// startup is still seen.
		mInternal.scheduleInit();
		mExternal.scheduleInit();
	}

	@Override
	public void onDestroy() {
		// The stores are closed before their shared looper quits. Clearing the field makes a
		// second call skip the quit.
		mInternal.close();
		mExternal.close();

		if (mServiceLooper != null) {
			mServiceLooper.quit();
			mServiceLooper = null;
		}
		mService.unregisterEventListener("KscService.MOUNT_STATE", this);
		mService.unregisterEventListener("IAccountService.CLEAN_DATA", this);
	}

	@Override
	public void onEventSent(Intent intent) {

	}

	@Override
	public long needKeepService() {
		return 0;
	}

	@Override
	public void onReceiveAction(Intent intent) {
	}

	@Override
	public void onReceiveEvent(SubService sender, Intent intent) {
		final String action = intent.getAction();
		if (TextUtils.equals("KscService.MOUNT_STATE", action)) {
			// The external store is re-initialised when storage is mounted and closed on any other
			// state.
			if (TextUtils.equals(Environment.getExternalStorageState(),
					Environment.MEDIA_MOUNTED)) {
				mExternal.scheduleInit();
			} else {
				mExternal.close();
			}

		} else if (TextUtils.equals("IAccountService.CLEAN_DATA", action)) {
			String metaName = intent
					.getStringExtra("IKscService.ACCOUNT");
			cleanData(metaName);
		}
	}

	@Override
	public void onStart() {
	}
}
