/*
 * Runs on the handler's looper, ahead of queued messages. It cancels scheduled tries, clears
 * running, shuts down the executor and resets the counters.
 */
package cn.sybedor.android.service.impl;

import cn.sybedor.android.logging.Logger;

class StopPushTask implements Runnable {

	final StablePushHandler owner;

	StopPushTask(StablePushHandler owner) {
		this.owner = owner;
	}

	public void run() {
		try {
			owner.removeMessages(StablePushHandler.MSG_NEXT_TRY);
			Logger.warn("StablePushThread", "push thread stop.");
			owner.running = false;
			if(owner.pushExecutor != null){
				owner.pushExecutor.shutdown();
				owner.pushExecutor = null;
			}
			// Workers still running will later decrement this below zero, and MSG_NEXT_TRY resets
			// that to 0.
			owner.threadCount.set(0);
			owner.lastPushTime = 0;
		} catch (Exception e) {
			Logger.warn("StablePushThread", "Meet exception when init push server info.", e);
		}
	}
}
