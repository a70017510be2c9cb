/*
 * Base of the file-info sync tasks, which form a tree. A task runs, hands fetched data to its
 * subclass's handleResult, creates children in loadChildren and finishes once every child has
 * reported success through onComplete. State is a bit set of 1, 2, 4 and 8 that propagateState
 * only ever adds to; each newly set bit runs dispatchState, and the current state is then pushed
 * down to attached children. attachChild places duplicate tasks under an existing one, where they
 * share its DBTask and can finish when it does. Stage changes are broadcast as intents when the
 * request asked for notification.
 */
package cn.sybedor.android.service.impl.fileinfo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.sybedor.android.provider.DBTask;
import cn.sybedor.android.provider.FileRequest;
import cn.sybedor.android.provider.NotifyMode;
import cn.sybedor.android.provider.SyncFileHelper;
import cn.sybedor.android.sdk.exception.ApiError;
import cn.sybedor.android.sdk.api.ApiClient2;
import cn.sybedor.android.service.Config;
import cn.sybedor.android.service.ConfigFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.Future;

import org.apache.http.util.LangUtils;

public abstract class FileInfoSyncTask implements SyncCompleteListener,
		Runnable {
	protected final String account;
	protected final SyncFileHelper dbHelper;
	protected final Context mContext;
	protected final KscFileInfoService service;
	protected final int syncMode;

	protected final SyncCompleteListener listener;
	protected final FileRequest syncUri;

	protected DBTask dbTask;

	/**
	 * Records which stages have been broadcast. Bits 1, 3 and 7 are set cumulatively, so each
	 * broadcast happens at most once.
	 */
	protected int committedState;
	private int state;
	protected Throwable error;

	private FileInfoSyncTask parent;
	private LinkedList children;
	private boolean collected;

	/**
	 * Children still awaiting completion, keyed by getKey. When this map empties through
	 * onComplete, the task finishes.
	 */
	private final HashMap pendingTasks;

	private NotifyMode refreshMode;
	private Future future;

	protected boolean synced;

	private boolean dirty;

	private boolean cancelled;
	private boolean finished;
	private int flags;

	public FileInfoSyncTask(KscFileInfoService service, String account,
			Uri uri, SyncCompleteListener listener, DBTask dbTask, int syncMode) {
		this.collected = false;
		this.synced = false;
		this.dirty = false;
		this.cancelled = false;
		this.finished = false;
		flags = 0;

		this.service = service;
		mContext = service.mService;
		dbHelper = new SyncFileHelper(mContext);
		this.account = account;

		syncUri = (uri == null ? null : new FileRequest(uri));
		this.listener = listener;

		state = 1;
		pendingTasks = new HashMap();
		this.dbTask = dbTask;

		refreshMode = (this.syncUri == null ? NotifyMode.AUTO
				: this.syncUri.refreshMode);
		committedState = 0;

		this.syncMode = syncMode;
	}

	private synchronized void dispatchState(int state) {
		switch (state) {
		case 1:
			break;
		case 2:
			advanceState(1);
			break;
		case 4:
			// Reaching bit 4 closes the DB commit with the synced result, then tells the service
			// and the listener that the task is complete but not finished. Bit 8 tells them again,
			// this time with true.
			dbTask.commitEnd(mContext, isSynced());
			advanceState(2);
			service.onTaskComplete(this, false);

			if (listener != null)
				listener.onComplete(this, false);
			break;
		case 8:
			// a duplicate ends as the task it waited for did
			if (dirty && parent != null)
				error = parent.error;
			advanceState(4);
			service.onTaskComplete(this, true);
			if (listener != null)
				listener.onComplete(this, true);
			// Once finished is set, cancel no longer overwrites the error.
			finished = true;
			break;
		default:
		}
	}

	private synchronized void addFlags(int flag) {
		// Flags are copied only onto the current children; children attached later do not receive
		// earlier flags.
		this.flags |= flag;
		if (children != null)
			for (Iterator it = children.iterator(); it.hasNext();) {
				FileInfoSyncTask child = (FileInfoSyncTask) it.next();
				child.flags |= flag;
			}
	}

	private boolean shouldRefresh() {
		return (refreshMode == NotifyMode.FORCE)
				|| (dbTask.isNeedRefresh());
	}

	protected ApiClient2 getApi() {
		synchronized (this) {
			// When neither a forced refresh nor the DB task asks for a refresh, the task counts as
			// synced and jumps to state 7 without contacting the server. Returning null tells the
			// caller to stop.
			if (!shouldRefresh()) {
				onPrepared();
				synced = true;
				propagateState(7, this);
				return null;
			}

		}

		ApiClient2 api = service.getUnexpiredApi2(account);
		if (api != null)
			return api;
		error = new ApiError(500001, "Faied get API instance for " + account);
		propagateState(15, this);
		return null;
	}

	// Broadcasts each stage the first time it is committed.
	protected synchronized void advanceState(int state) {
		if (((state & 0x1) != 0) && ((committedState & 0x1) == 0)) {
			committedState |= 1;
			broadcastState(0);
		}

		if (((state & 0x2) != 0) && ((committedState & 0x2) == 0)) {
			// For example, advanceState(2) on committedState 0 broadcasts only stage 2 but sets
			// bits 1 and 2. A later advanceState(1) then broadcasts nothing.
			committedState |= 3;
			broadcastState(2);
		}

		if (((state & 0x4) != 0) && ((committedState & 0x4) == 0)) {
			committedState |= 7;
			broadcastState(1);
		}
	}

	// Handles each newly reached state bit in order, then passes the state on
	// to the attached children.
	protected synchronized void propagateState(int targetState,
			FileInfoSyncTask source) {
		// Returning early when the state already equals the target also skips pushing it to the
		// children.
		if (state == targetState) {
			return;
		}
		if (((targetState & 0x1) != 0) && ((state & 0x1) == 0)) {
			state |= 1;
			dispatchState(1);
		}

		if (((targetState & 0x2) != 0) && ((state & 0x2) == 0)) {
			state |= 2;
			dispatchState(2);
		}

		if (((targetState & 0x4) != 0) && ((state & 0x4) == 0)) {
			state |= 4;
			dispatchState(4);
		}

		if (((targetState & 0x8) != 0) && ((state & 0x8) == 0))
			if (source == this) {
				state |= 8;
				dispatchState(8);
			} else {
				tryFinish(source);
			}

		if (children != null)
			for (FileInfoSyncTask child : (LinkedList<FileInfoSyncTask>) children)
				child.propagateState(state, this);
	}

	public abstract void handleResult(Object result);

	public synchronized void setError(Throwable err) {
		error = err;
		propagateState(15, this);
	}

	public synchronized void setFuture(Future future) {
		this.future = future;
	}

	synchronized boolean attachChild(FileInfoSyncTask child) {
		boolean ret = false;
		if (child != this) {
			if (isSameTask(child)) {
				if (children == null) {
					children = new LinkedList();
				}

				FileInfoSyncTask confiableChild = this;

				// If this task is not itself equivalent to the child, the child goes under the
				// first existing child that is. Failing that, the child is attached here, shares
				// this task's DBTask and catches up to the current state at once.
				if (!isEquivalent(child) && !children.isEmpty()) {
					for (FileInfoSyncTask subChild : (LinkedList<FileInfoSyncTask>) children)
						if (subChild.isEquivalent(child)) {
							confiableChild = subChild;
							break;
						}

				}

				if (confiableChild != this) {
					confiableChild.attachChild(child);
				} else {
					child.parent = this;
					child.dbTask = dbTask;
					children.add(child);

					child.propagateState(state, this);
				}
				ret = true;
			}

			// A forced-refresh child upgrades this task's refresh mode, so shouldRefresh sends the
			// shared work to the server.
			if ((ret)
					&& (refreshMode != NotifyMode.FORCE)
					&& (child.syncUri != null)
					&& (child.syncUri.refreshMode == NotifyMode.FORCE))
				refreshMode = NotifyMode.FORCE;
		}
		return ret;
	}

	protected void onPrepared() {
	}

	protected void tryFinish(FileInfoSyncTask source) {
		if (isDirty()) {
			state |= 8;
			dispatchState(8);
		}
	}

	protected void broadcastState(int state) {
		// Nothing is broadcast without a request URI or when notify is off. Stage 2 is also
		// skipped while the task is neither synced nor failed.
		if ((syncUri == null) || (!(syncUri.notify))
				|| ((error == null) && (!(synced)) && (state == 2)))
			return;
		Config conf = ConfigFactory.getConfig(mContext);

		Intent intent = new Intent(conf.getAction("DB_SYNC"));
		intent.setData(syncUri.uri);
		intent.putExtra("state", state);

		if (error != null) {
			intent.putExtra("IKscService.ERROR", error);
		}
		if (mContext != null)
			mContext.sendBroadcast(intent);
	}

	protected void markDirty() {
		dirty = true;
	}

	public boolean hasFlag(int flag) {
		return ((flags & flag) != 0);
	}

	protected boolean isSameTask(FileInfoSyncTask task) {
		return LangUtils.equals(account, task.account);
	}

	protected void inheritFrom(FileInfoSyncTask src) {
		// Takes the parent's synced value. A task equivalent to its parent is marked dirty, so it
		// finishes when the parent finishes.
		synced = ((src != null) ? src.synced : synced);
		if ((src != null) && (isEquivalent(src)))
			markDirty();
	}

	protected boolean isDirty() {
		return dirty;
	}

	boolean isSynced() {
		// A synced ancestor makes the task count as synced even if its own error is set.
		if ((parent != null) && (parent.isSynced()))
			return true;

		return ((synced) && (error == null));
	}

	protected abstract boolean isEquivalent(FileInfoSyncTask task);

	public abstract String getKey();

	protected abstract Collection createChildren();

	public Collection loadChildren() {
		Collection children = null;
		// Returns null after children were already collected, after an error, and when shouldSync
		// declines. Created children are registered by key so onComplete can count them down.
		if ((collected) || (error != null))
			return children;
		collected = true;

		if (shouldSync()) {
			inheritFrom(parent);
			children = createChildren();
			if (children != null) {
				for (FileInfoSyncTask child : (Collection<FileInfoSyncTask>) children)
					pendingTasks.put(child.getKey(), child);
			}
		}
		return children;
	}

	public void fail() {
		propagateState(15, this);
	}

	protected Runnable getRunnable() {
		return this;
	}

	protected synchronized boolean isCancelled() {
		return cancelled;
	}

	public synchronized void cancel() {
		// Without a future nothing is cancelled. An unfinished task gets a ThreadDeath error and
		// is driven to state 15.
		if (future == null)
			return;
		cancelled = true;

		future.cancel(true);

		if (!(finished)) {
			error = new ThreadDeath();
			propagateState(15, this);
		}
	}

	public synchronized int mergeSyncMode() {
		int mode = syncMode;
		if (children != null) {
			for (Iterator it = children.iterator(); it.hasNext();) {
				FileInfoSyncTask task = (FileInfoSyncTask) it.next();
				mode |= task.syncMode;
			}
		}
		return mode;
	}

	protected int getMaxAge() {
		return ((syncUri == null) ? 0 : syncUri.depth);
	}

	protected boolean shouldSync() {
		boolean should = false;
		int syncMode_ = mergeSyncMode();
		// Bit 1 of the merged mode always syncs. Bit 4 syncs when service.isSynced(..., true) is
		// false and the network allows it; otherwise flag 4 is recorded. Bit 2 syncs only if the
		// partial-sync depth exceeds this request's depth, for example 3 against 1, and records
		// flag 2 when the network is not allowed.
		if ((syncMode_ & 0x1) != 0) {
			return true;
		}
		if (((syncMode_ & 0x4) != 0)
				&& (!(service.isSynced(isShared(), true)))) {
			if (service.isNetworkAllowed(true)) {
				return true;
			}
			addFlags(4);
		}

		if (((syncMode_ & 0x2) != 0)
				&& (!(service.isSynced(isShared(), false)))) {
			if (service.isNetworkAllowed(false)) {
				should = service.getPartSyncDepth(isShared()) > getMaxAge();
			} else {
				addFlags(2);
			}
		}

		return should;
	}

	@Override
	public void onComplete(FileInfoSyncTask task, boolean success) {
		// Only successful completions count, and the first child error is kept. Removing the last
		// pending key finishes this task with state 15.
		if (success) {
			String key = task.getKey();
			if ((error == null) && (task.error != null)) {
				error = task.error;
			}
			pendingTasks.remove(key);
			if (pendingTasks.isEmpty())
				propagateState(15, this);
		}
	}

	protected boolean isShared() {
		return dbTask.isForShare();
	}

	@Override
	public synchronized void run() {
		// State 3 sets bits 1 and 2; bit 2 broadcasts stage 0 before the DB commit is opened.
		propagateState(3, this);
		dbTask.commitStart(mContext);
	}
}
