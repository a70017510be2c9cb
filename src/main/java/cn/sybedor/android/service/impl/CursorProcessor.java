/*
 * Subclasses supply processItem. The single pending MSG_PROCESS message on the handler is what
 * merges triggers, and every pass reuses the same cursor.
 */
package cn.sybedor.android.service.impl;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.sybedor.android.logging.Logger;

/**
 * Works through the rows of a query on its own looper: each trigger, after a delay that gathers
 * triggers coming close together, re-runs the query and hands every row to processItem in turn.
 */
public abstract class CursorProcessor extends Handler {
	private static final int MSG_PROCESS = 1;

	private final Cursor mCursor;
	private final long mDelay;

	/**
	 * startNow triggers a first pass at once.
	 */
	protected CursorProcessor(Looper looper, Cursor cursor, boolean startNow, long delayMs) {
		super(looper);
		mCursor = cursor;
		mDelay = delayMs;
		if (startNow) {
			trigger();
		}
	}

	public void trigger() {
		// At most one message waits at a time, so a trigger that arrives while one is pending is
		// dropped; for example, ten triggers within delayMs give one pass.
		if (!hasMessages(MSG_PROCESS)) {
			sendEmptyMessageDelayed(MSG_PROCESS, mDelay);
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// A null or closed cursor ends the pass silently.
		if (msg.what != MSG_PROCESS || mCursor == null || mCursor.isClosed()) {
			return;
		}
		// A failed requery skips this pass, and the next trigger tries again.
		if (!mCursor.requery()) {
			return;
		}
		for (mCursor.moveToFirst(); !mCursor.isAfterLast(); mCursor.moveToNext()) {
			try {
				// A failing row is logged and the loop moves on to the next row.
				processItem(mCursor);
			} catch (Exception e) {
				Logger.e("CursorProcessor", "Failed processing a row.", e);
			}
		}
	}

	protected abstract void processItem(Cursor c);
}
