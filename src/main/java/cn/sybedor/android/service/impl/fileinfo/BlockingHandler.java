/*
 * Runs work on a Looper thread while letting other threads wait for it. postAndWait counts the
 * runnable in a weak map, posts it and blocks on a private lock until dispatchMessage removes the
 * count and clears the waiting flag. postResult sends message 1 carrying a TaskMessage, and
 * handleMessage hands its payload to the task's handleResult. isBusy reports true while a message
 * is being dispatched, while runnables are still tracked, or while result messages are queued.
 */
package cn.sybedor.android.service.impl.fileinfo;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.WeakHashMap;

import cn.sybedor.android.logging.Logger;

public class BlockingHandler extends Handler {
	private static final int MSG_PROCESS_RESULT = 1;
	private boolean dispatching;
	private volatile boolean waiting;
	private final Object lock;
	private Exception pendingError;
	private final WeakHashMap pendingRunnables;

	public BlockingHandler(Looper looper) {
		super(looper);

		dispatching = false;
		waiting = false;
		lock = new Object();

		pendingError = null;
		pendingRunnables = new WeakHashMap();
	}

	private synchronized void trackRunnable(Runnable run) {
		if (run == null)
			return;
		Integer given = (Integer) pendingRunnables.get(run);
		// Counts repeated posts of the same runnable, so posting it twice stores 2; a negative
		// stored count is treated as zero.
		int set = given == null ? 1 : Math.max(0, given.intValue()) + 1;
		pendingRunnables.put(run, Integer.valueOf(set));
	}

	private synchronized boolean untrackRunnable(Runnable run) {
		if (run == null)
			return false;

		boolean ret = false;

		Integer given = (Integer) pendingRunnables.remove(run);
		if (given != null) {
			ret = true;
		}

		// A count of 2 drops to 1 and is put back, while a count of 1 leaves the entry removed.
		// The return value says whether the runnable was tracked at all, which marks its message
		// as one a caller is waiting on.
		int val = given == null ? 0 : Math.max(0, given.intValue() - 1);
		if (val > 0) {
			pendingRunnables.put(run, Integer.valueOf(val));
		}
		return ret;
	}

	public void postResult(FileInfoSyncTask task, Object result) {
		Message msg = obtainMessage(1);
		msg.obj = new TaskMessage(this, task, result);

		sendMessage(msg);
	}

	public boolean isBusy() {
		boolean busy;
		synchronized (this) {
			busy = (dispatching) || (!(pendingRunnables.isEmpty()));

			return ((busy) || (hasMessages(1)));
		}
	}

	// Posts the runnable and waits until it has been dispatched; an exception
	// raised while dispatching is rethrown to the caller.
	public boolean postAndWait(Runnable res, boolean first) {
		if (res == null)
			return false;
		trackRunnable(res);

		boolean success = false;
		synchronized (lock) {
			waiting = true;
			pendingError = null;

			if (first) {
				success = postAtFrontOfQueue(res);
			} else {
				success = post(res);
			}

			if (success) {
				// Polls every 100 ms instead of relying only on a wakeup. An interrupt ends the
				// wait and returns false, but the runnable stays queued.
				while (waiting) {
					try {
						lock.wait(100L);
					} catch (InterruptedException e) {
						success = false;
						break;
					}
				}
			} else {
				untrackRunnable(res);
			}

			if (pendingError != null) {
				throw sneakyThrow(pendingError);
			}
		}
		return success;
	}

	@Override
	public void dispatchMessage(Message msg) {
		synchronized (this) {
			dispatching = true;
		}
		// Only runnables posted through postAndWait are tracked. For result messages this is
		// false, so their exceptions are logged instead of being handed back to a caller.
		boolean untracked = untrackRunnable(msg == null ? null : msg
				.getCallback());
		try {
			super.dispatchMessage(msg);
		} catch (Exception e) {
			if (untracked)
				pendingError = e;
			else
				Logger.e("BlockingHandler", "Exception while dispatching a result", e);
		} finally {
			if (untracked)
				try {
					// Clearing the volatile flag is what releases the waiter; its timed poll sees
					// the change even without a notify.
					waiting = false;
					lock.notify();
				} catch (Exception ignored) {
				}
			synchronized (this) {
				dispatching = false;
			}
		}
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_PROCESS_RESULT:
			TaskMessage taskMsg = (TaskMessage) msg.obj;
			taskMsg.task.handleResult(taskMsg.payload);
			break;
		default:
			super.handleMessage(msg);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		throw (T) thrown;
	}

}
