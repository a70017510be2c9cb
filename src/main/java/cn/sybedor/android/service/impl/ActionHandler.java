/*
 * Drains KscFileOperService's action queue on this handler's looper. One MSG_ID_NEXT message
 * starts a loop that takes actions until nextAction returns null.
 */
package cn.sybedor.android.service.impl;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs KscFileOperService's queued actions one after another on the API thread.
 */
class ActionHandler extends Handler {
	final KscFileOperService service;

	ActionHandler(KscFileOperService service, Looper looper) {
		super(looper);
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what != KscFileOperService.MSG_ID_NEXT) {
			return;
		}
		Message action;
		while ((action = service.nextAction()) != null) {
			try {
				// A RuntimeException from one action is logged and the loop goes on, so one bad
				// action does not stall the rest.
				service.doAction(action, false);
			} catch (RuntimeException e) {
				cn.sybedor.android.logging.Logger.e("ActionHandler", "Bad action.", e);
			}
			// Recycled after doAction, whether or not it failed, so the message must not be used
			// afterwards.
			action.recycle();
		}
	}
}
