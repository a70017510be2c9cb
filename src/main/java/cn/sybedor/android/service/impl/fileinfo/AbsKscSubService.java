/*
 * Gives sub services a shared base: the hosting KscService, its ContentResolver and, when a
 * preference name is given, a private SharedPreferences file. When needHandler is true, the
 * constructor starts a HandlerThread named after the concrete class and builds its handler through
 * generateHandler. onDestroy quits that thread's looper. The other lifecycle and listener
 * callbacks do nothing, and needKeepService returns 0.
 */
package cn.sybedor.android.service.impl.fileinfo;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.SubService;

public abstract class AbsKscSubService implements SubService {

	protected final KscService mService;
	protected final ContentResolver mResolver;
	protected final SharedPreferences mPreferences;

	protected HandlerThread mHandlerThread;
	protected Handler mHandler;

	protected AbsKscSubService(KscService service, String prefName,
			boolean needHandler) {
		mService = service;
		mResolver = service.getContentResolver();

		// An empty or null prefName leaves mPreferences null, so subclasses built that way must
		// not read preferences.
		if (!TextUtils.isEmpty(prefName)) {
			mPreferences = service.getSharedPreferences(prefName,
					Context.MODE_PRIVATE);
		} else {
			mPreferences = null;
		}

		if (needHandler) {
			mHandlerThread = new HandlerThread("Service-"
					+ getClass().getSimpleName());
			mHandlerThread.start();
			mHandler = generateHandler(mHandlerThread.getLooper());
		}
	}

	/**
	 * Subclasses that pass needHandler true must override this, or the constructor throws. It is
	 * called from the base constructor, so the override runs before the subclass's own field
	 * initializers.
	 */
	protected Handler generateHandler(Looper looper) {
		throw new UnsupportedOperationException(
				"Not support generate main handle in this sub service");
	}

	@Override
	public long needKeepService() {
		return 0;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onDestroy() {
		// Both fields are cleared, so a second onDestroy call, or one on a service built without a
		// handler, does nothing.
		if (mHandlerThread != null) {
			mHandler = null;
			Looper looper = mHandlerThread.getLooper();
			looper.quit();

			mHandlerThread = null;
		}
	}

	@Override
	public void onEventSent(Intent intent) {
	}

	@Override
	public void onReceiveAction(Intent intent) {
	}

	@Override
	public void onReceiveEvent(SubService sender, Intent intent) {
	}

}
