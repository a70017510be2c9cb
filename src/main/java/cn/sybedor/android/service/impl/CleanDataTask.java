/*
 * Wraps one data-clean request as a Runnable. run calls cleanData on the given local-file service
 * and, when a callback was supplied, hands it a Result whose error is set on failure and null on
 * success.
 */
package cn.sybedor.android.service.impl;

import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.Result;

class CleanDataTask implements Runnable {
	final KscLocalFileService service;
	final String account;
	final boolean onlyNotExist;
	final ICallback callback;
	
	CleanDataTask(KscLocalFileService service, String account,
			 boolean onlyNotExist, ICallback callback) {
		this.service = service;
		this.account = account;
		this.onlyNotExist = onlyNotExist;
		this.callback = callback;
	}

	@Override
	public void run() {
		boolean success;
		try {
			success = service.cleanData(account, onlyNotExist);
		} catch (Throwable t) {			
			if (callback != null) {
				Result result = new Result();
				if (t == null) {
					t = new Exception("account isn't current, so can't clean with onlyNotExist.");
				}
				result.setError(t);
				try {
					callback.done(result);
				} catch (Exception e) {}
			}
			return;
		}
		
		if (callback != null) {
			Result result = new Result();
			// A false return is reported with the same error message used for a thrown failure, so
			// the callback cannot tell the two apart.
			result.setError(success ? null :
						new Exception("account isn't current, "
								+ "so can't clean with onlyNotExist."));
			try {
				// Exceptions thrown by the callback are swallowed, so a failing receiver does not
				// escape run.
				callback.done(result);
			} catch (Exception e) {}
		}
	}
}
