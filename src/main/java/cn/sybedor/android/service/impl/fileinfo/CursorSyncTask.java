/*
 * Syncs file info incrementally from a server cursor, for either the personal area or the shared
 * area. run fetches sync info for the cursor and hands it to the service. handleResult then writes
 * the returned entries to the database, keeps the next cursor and collects paths that need a full
 * listing. createChildren turns those paths into KssFileInfoSyncTask children once; after that it
 * falls back to a full root listing or to a follow-up cursor task. The non-shared cursor is stored
 * once the task reaches state 7.
 */
package cn.sybedor.android.service.impl.fileinfo;

import android.net.Uri;
import android.text.TextUtils;

import cn.sybedor.android.logging.Logger;
import cn.sybedor.android.provider.DBTask;
import cn.sybedor.android.provider.FileRequest;
import cn.sybedor.android.provider.FileType;
import cn.sybedor.android.provider.KssFolder;
import cn.sybedor.android.provider.NotifyMode;
import cn.sybedor.android.sdk.exception.SybedorApiException;
import cn.sybedor.android.sdk.api.ApiClient2;
import cn.sybedor.android.sdk.model.FileSyncInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.http.util.LangUtils;

public class CursorSyncTask extends FileInfoSyncTask {
	private final String path;
	protected final boolean share;
	private boolean queriesDone;
	private boolean completed;
	private ArrayList pendingPaths;
	private String cursor;

	public CursorSyncTask(KscFileInfoService service, String account,
			String cursor, boolean isShare, Uri uri,
			SyncCompleteListener listener, int syncMode) {
		super(service, account, uri, listener, createDbTask(cursor, isShare),
				syncMode);
		this.path = cursor;
		this.queriesDone = false;
		this.completed = false;
		this.share = isShare;
	}

	private static DBTask createDbTask(String cursor, boolean isShare) {
		// The DB task type is 6 for the shared area and 5 otherwise. It is rooted at "/" and
		// carries the cursor.
		return new DBTask("/", isShare ? 6 : 5, cursor);
	}

	private Collection buildPendingTasks() {
		ArrayList tasks = new ArrayList(pendingPaths.size());
		Uri uri;
		for (Iterator it = pendingPaths.iterator(); it.hasNext();) {
			String path = (String) it.next();

			// Each pending path gets its own forced-refresh listing task. That task reports back
			// to this one as its listener and uses the sync mode merged from this task and its
			// children.
			uri = FileRequest.buildUri(path, 0, 127, FileType.ALL, 3, -1,
					null, 0, 2, null, NotifyMode.FORCE, false, -1, null);

			tasks.add(new KssFileInfoSyncTask(service, account, uri, this,
					mergeSyncMode()));
		}
		return tasks;
	}

	private Collection buildDefaultTasks() {
		ArrayList tasks = new ArrayList();
		Uri uri;
		// Without a cursor, or when bit 1 of the sync mode is clear, a full listing of the share
		// root or of "/" is scheduled instead of another incremental step.
		if ((TextUtils.isEmpty(path)) || ((syncMode & 0x1) == 0)) {
			if (share) {
				uri = FileRequest.buildUriWithMode(KssFolder.getShareRoot(),
						0, 127, FileType.ALL, 2, null);

				KssFileInfoSyncTask task = new KssFileInfoSyncTask(service, account, uri, this, mergeSyncMode());

				tasks.add(task);
			} else {
				uri = FileRequest.buildUriWithMode("/", 0, 127,
						FileType.ALL, 1, null);
				KssFileInfoSyncTask task = new KssFileInfoSyncTask(service, account, uri, this, mergeSyncMode());
				tasks.add(task);
			}

		} else {
			String last = service.getCursor(share);
			// A follow-up cursor task is chained only when the service's stored cursor differs
			// from this task's; with equal cursors no child is created.
			if (!(TextUtils.equals(last, path))) {
				CursorSyncTask task = new CursorSyncTask(service, account, last, share, null, this, 1);
				tasks.add(task);
			}
		}

		return tasks;
	}

	@Override
	protected synchronized void propagateState(int targetState,
			FileInfoSyncTask source) {
		// Once the pending-path children exist, a finish request first stops at state 7 (the
		// cursor is stored), then the task ends.
		boolean last = (targetState == 15) && (!(completed)) && (queriesDone);
		if (last)
			targetState = 7;

		super.propagateState(targetState, this);

		// Only the non-shared cursor is written here. The shared cursor is written in handleResult
		// as soon as the transfer succeeds.
		if ((targetState == 7) && (!(TextUtils.isEmpty(cursor))))
			service.updateCursor(false, cursor);
		if (last) {
			completed = true;
			super.propagateState(15, this);
		}
	}

	@Override
	public void handleResult(Object payload) {
		boolean synced = true;
		try {
			FileSyncInfo info = (FileSyncInfo) payload;
			if (share) {
				if (!(isCancelled())) {
					if (!(TextUtils.isEmpty(path))) {
						List infos = info.getSyncInfo();
						// Shared entries are first moved with transferShareFiles. Pending paths
						// are collected only if that transfer reports success.
						synced = dbHelper.transferShareFiles(
								mContext.getContentResolver(), infos);

						if (synced) {
							pendingPaths = dbHelper.syncFiles(infos);
						}

					}

					if (synced && !(TextUtils.isEmpty(info.cursor))) {
						service.updateCursor(true, info.cursor);
					}
				} else {
					synced = false;
				}
			} else if (!(isCancelled())) {
				if (!(TextUtils.isEmpty(path))) {
					List infos = info.getSyncInfo();
					pendingPaths = dbHelper.syncFiles(infos);
				}

				if (!(TextUtils.isEmpty(info.cursor)))
					cursor = info.cursor;
			} else {
				synced = false;
			}
			this.synced = synced;
		} catch (Exception e) {
			error = e;
			Logger.d("KssCursorSyncTask",
					"Meet exception when sync file info by cursor", e);
		} finally {
			// With pending paths the service is notified through onTaskComplete(this, false)
			// instead of moving to state 7. This leaves the task open for its per-path children.
			if ((pendingPaths != null) && (!(pendingPaths.isEmpty())))
				service.onTaskComplete(this, false);
			else {
				propagateState(7, this);
			}
			setFuture(null);
		}
	}

	@Override
	protected boolean isSameTask(FileInfoSyncTask task) {
		// Two cursor tasks are the same only for the same account, cursor path and area.
		// isEquivalent uses the same test, so such duplicates attach under the task already
		// running.
		if ((!(super.isSameTask(task))) || (task == null)
				|| (!(task instanceof CursorSyncTask)))
			return false;
		CursorSyncTask cursorTask = (CursorSyncTask) task;
		return (LangUtils.equals(path, cursorTask.path))
				&& (share == cursorTask.share);
	}

	@Override
	protected boolean isEquivalent(FileInfoSyncTask task) {
		return isSameTask(task);
	}

	@Override
	public String getKey() {
		// The key looks like "user@false:abc" for account user, the non-shared area and cursor
		// abc; the parent uses it to track this task in its pending map.
		return account + "@" + share + ":" + path;
	}

	@Override
	protected Collection createChildren() {
		Collection children;
		// The per-path children are built only on the first call that finds pending paths.
		// queriesDone then makes later calls build the default tasks, and it lets propagateState
		// stop at 7 before finishing.
		if ((queriesDone) || (pendingPaths == null) || (pendingPaths.isEmpty())) {
			children = buildDefaultTasks();
		} else {
			children = buildPendingTasks();
			queriesDone = true;
		}

		return children;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that isSameTask compares.
		int hash = LangUtils.hashCode(17, account);
		hash = LangUtils.hashCode(hash, path);
		hash = LangUtils.hashCode(hash, share);
		return hash;
	}

	@Override
	protected boolean isShared() {
		return share;
	}

	@Override
	public void run() {
		Thread currentThread = Thread.currentThread();
		currentThread.setName("FileCursor sync worker - running");

		super.run();
		boolean synced = true;
		FileSyncInfo info;
		ApiClient2 api = getApi();
		// getApi returns null in two cases: when no refresh is needed, the task has already
		// reached state 7; when no API could be obtained, the task has already failed. Either way
		// run does nothing more.
		if (api != null)
			try {
				if (share) {
					info = api.fetchShareSyncInfo(path);
					if (!(isCancelled()))
						service.syncTaskGotData(this, info);
					else
						synced = false;
				} else {
					info = api.fetchSyncInfo(path);
					if (!(isCancelled()))
						service.syncTaskGotData(this, info);
					else
						synced = false;
				}
			} catch (Throwable thr) {
				synced = false;
				error = thr;
				Logger.d("KssCursorSyncTask",
						"Meet exception when sync file info by cursor", thr);

				// A SybedorApiException with code 240106 also calls markAuthExpired for the
				// account.
				if (((thr instanceof SybedorApiException))
						&& (((SybedorApiException) thr).getErrorCode() == 240106))
					service.markAuthExpired(account);
			} finally {
				// On success the result handler finishes the task.
				if (!(synced)) {
					propagateState(7, this);
					setFuture(null);
				}
				currentThread.setName("FileCursor sync worker - waiting");
			}
	}

	@Override
	public String toString() {
		return "KssCursorSyncTask{" + "syncMode=" + syncMode + " cursor="
				+ path + " share=" + share + "}";
	}
}
