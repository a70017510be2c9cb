/*
 * Runs one push cycle for an account on a pool thread, then hands control back to
 * StablePushHandler. It reads the handler's running flag, push URL, device and network state under
 * the handler's lock. It then long-polls when ready, or backs off when not, and on exit posts
 * MSG_NEXT_TRY so the handler can schedule the next worker.
 */
package cn.sybedor.android.service.impl;

import android.text.TextUtils;

import cn.sybedor.android.logging.Logger;
import cn.sybedor.android.sdk.exception.SybedorApiException;
import cn.sybedor.android.utils.NetworkUtils;

class PushWorker implements Runnable {
	final StablePushHandler owner;
	private final String account;

	public PushWorker(StablePushHandler owner, String account) {
		this.owner = owner;
		this.account = account;
	}

	private void pushOnce() throws Exception {
		boolean ready;
		synchronized (owner) {
			// A stop or an interrupt makes run() abort, so no next try is posted.
			if (Thread.interrupted() || !owner.running)
				throw new InterruptedException();
			ready = !(TextUtils.isEmpty(owner.pushDevice)
					|| TextUtils.isEmpty(owner.pushUrl)
					|| !NetworkUtils.isNetworkAvailable(owner.service));
		}
		if (!ready) {
			// wait before the next worker checks again
			if (!owner.sleepBeforeRetry())
				throw new InterruptedException();
			return;
		}
		
		owner.checkCursorChanges(account, 18 * 60 * 1000);
		owner.resetRetryDelay();
	}

	@Override
	public void run() {
		boolean abort = false;
		Thread.currentThread().setName(
				"Push worker #" + String.valueOf(owner.threadCount));
		try {
			try {
				pushOnce();
			} catch (InterruptedException ie) {
				abort = true;
			} catch (Throwable e) {
				// Error code 240106 marks the account's auth as expired.
				if(e instanceof SybedorApiException && 
						((SybedorApiException)e).getErrorCode() == 240106){
					owner.accountService.authExpired(account);
				}
				Logger.error("StablePushThread", "Meet exception in push monitor.", e);
				// back off before the next worker is scheduled
				if (!owner.sleepBeforeRetry()) {
					abort = true;
				}
			}

		} finally {
			owner.threadCount.decrementAndGet();
			// Thread.interrupted() also clears the interrupt flag.
			if (!abort && !Thread.interrupted())
				owner.obtainMessage(StablePushHandler.MSG_NEXT_TRY, account)
						.sendToTarget();
			Thread.currentThread().setName("Stoped push worker");
		}
	}
}
