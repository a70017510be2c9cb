/*
 * Each waiting row reaches processItem as a cursor position and passes three checks in a fixed
 * order: a connection, Wi-Fi when the row asks for it, and an unexpired API client for its
 * account. Otherwise the row is committed as running, handed to upload or download, and committed
 * again as succeeded or failed, with a notification broadcast after each commit. During the
 * transfer a Progress listener writes size and speed to the row and reads the row back from the
 * provider. A pause or removal seen there ends the transfer with CancellationException.
 */
package cn.sybedor.android.service.impl;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import cn.sybedor.android.provider.KssFile;
import cn.sybedor.android.provider.TransItem;
import cn.sybedor.android.provider.TransProvider;
import cn.sybedor.android.sdk.api.ApiClient2;
import cn.sybedor.android.sdk.api.ProgressListener;
import cn.sybedor.android.sdk.exception.SybedorApiException;
import cn.sybedor.android.sdk.model.SybedorFile;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.utils.FileDigest;
import cn.sybedor.android.utils.NetworkUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * The transfer engine: runs the waiting rows of the transfer table (state 4000) in level order,
 * one at a time, through the account's API. A row that can't run now keeps waiting with the
 * reason in its wait type (5001 no network, 5004 Wi-Fi only, 5003 not signed in). A folder row
 * creates the folder and is expanded into one row per child.
 */
class TransWorker extends CursorProcessor {
	private static final long PROGRESS_INTERVAL = 1000L;

	/**
	 * Cast from the constructor's context, so that context must be a KscService or construction
	 * throws.
	 */
	final KscService mService;
	final ContentResolver mResolver;

	TransWorker(Context context, Looper looper, Cursor waitingRows) {
		super(looper, waitingRows, true, 0L);
		mService = (KscService) context;
		mResolver = context.getContentResolver();
	}

	void triggerNext() {
		trigger();
	}

	void onNetworkChanged() {
		trigger();
	}

	/**
	 * Commits only when the wait type really changes, so a row blocked pass after pass causes no
	 * provider write.
	 */
	private void setWait(TransItem item, int wait) {
		if (item.getWait() != wait) {
			item.setWait(wait);
			item.commitChange(mResolver);
		}
	}

	@Override
	protected void processItem(Cursor c) {
		TransItem item = new TransItem(c);
		KscTransportService transport = (KscTransportService) mService.getSubService("transport");
		KscAccountService accounts = (KscAccountService) mService.getSubService("account");
		// The checks run in this order, so a row with no connection is marked WAIT_NET even when
		// it would also need Wi-Fi or a login.
		if (!NetworkUtils.isConnected(mService)) {
			setWait(item, TransItem.WAIT_NET);
			return;
		}
		if (item.isOnlyWifi() && !NetworkUtils.isWifi(mService, false, false)) {
			setWait(item, TransItem.WAIT_WIFI);
			return;
		}
		ApiClient2 api = accounts.getUnexpiredApi(item.getAccount());
		if (api == null) {
			setWait(item, TransItem.WAIT_LOGIN);
			return;
		}

		item.setState(TransItem.STATE_RUNNING);
		item.commitChange(mResolver);
		transport.sendNotificationBroadcast(item);
		try {
			if (item.isUpload()) {
				upload(transport, api, item);
			} else {
				download(transport, api, item);
			}
			item.setState(TransItem.STATE_SUCCESS);
			item.setFinishTime(System.currentTimeMillis());
		} catch (CancellationException e) {
			// paused or cancelled while running: the row stays as the user left it
			return;
		} catch (Exception e) {
			// Any other exception marks the row failed; only a SybedorApiException also stores its
			// error code, and code 240106 additionally reports authExpired for the row's account.
			item.setState(TransItem.STATE_FAIL);
			if (e instanceof SybedorApiException) {
				int code = ((SybedorApiException) e).getErrorCode();
				item.setError(code);
				if (code == 240106) {
					accounts.authExpired(item.getAccount());
				}
			}
		}
		// Reached on success and failure only; the cancellation path returned above without
		// writing, so a pause set on the row isn't overwritten by this copy.
		item.commitChange(mResolver);
		transport.sendNotificationBroadcast(item);
	}

	/**
	 * Children keep pointing at the top row of a tree: a top row with id 12 and no rid gives 12,
	 * and its child with rid 12 passes 12 on to its own children too.
	 */
	private int rootId(TransItem item) {
		return item.getRid() > 0 ? item.getRid() : item.getId();
	}

	private void upload(KscTransportService transport, ApiClient2 api, TransItem item) {
		File local = new File(item.getLocal());
		String target = new File(item.getRemote(), item.getName()).getPath();
		// A local folder is created on the server, not sent as data; its entries become new rows
		// through addFromParent, and an empty or unlistable folder (list gives null) adds none.
		if (local.isDirectory()) {
			api.createFolder(target);
			String[] names = local.list();
			if (names != null && names.length > 0) {
				transport.addFromParent(item, names, rootId(item));
			}
			return;
		}
		SybedorFile result = api.upload(local, target, new Progress(item));
		item.setCurSize(local.length());
		if (result != null) {
			item.setSha1(result.sha1);
		}
		Intent space = new Intent("IAccountService.SPACE_CHANGED");
		space.putExtra("IKscService.ACCOUNT", item.getAccount());
		space.putExtra("IAccountService.SIZE", local.length());
		mService.sendEvent(transport, space);
	}

	private void download(KscTransportService transport, ApiClient2 api, TransItem item)
			throws Exception {
		String request = KssFile.makeRequestPath(mResolver, item.getRemote());
		if (request == null) {
			throw new IllegalArgumentException("No server path for " + item.getRemote());
		}
		File target = new File(item.getLocal(), item.getName());
		if (!item.isFile()) {
			target.mkdirs();
			List children = api.getFile(request).getChildren();
			if (children != null && !children.isEmpty()) {
				String[] names = new String[children.size()];
				for (int i = 0; i < names.length; i++) {
					names[i] = new File(((SybedorFile) children.get(i)).path).getName();
				}
				transport.addFromParent(item, names, rootId(item));
			}
			return;
		}
		target.getParentFile().mkdirs();
		// Bytes go to a ".tmp" sibling and replace the target only after download returns, so an
		// interrupted transfer never leaves a partial file under the real name.
		File temp = new File(target.getPath() + ".tmp");
		api.download(request, -1, temp, true, new Progress(item));
		// Read as (target exists and its delete fails) or the rename fails; either case throws,
		// and the row ends failed.
		if (target.exists() && !target.delete() || !temp.renameTo(target)) {
			throw new IllegalStateException("Can't write " + target);
		}
		item.setCurSize(target.length());
		item.setSha1(FileDigest.computeSha1(target));
	}

	/** True when the row was paused or cancelled since it started. */
	private boolean isStopped(TransItem item) {
		Cursor c = mResolver.query(ContentUris.withAppendedId(TransProvider.getContentUri(), item.getId()),
				null, null, null, null);
		try {
			// A missing row (null cursor or no row) counts as stopped, as does STATE_PAUSED; any
			// other state lets the transfer go on.
			return c == null || !c.moveToFirst() || new TransItem(c).getState() == TransItem.STATE_PAUSED;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Writes a running transfer's size and speed to its row, at most once a second, and stops the
	 * transfer when the row was paused or cancelled.
	 */
	private class Progress implements ProgressListener {
		final TransItem item;
		final long start = System.currentTimeMillis();
		/**
		 * Starts at 0, so the first callback always commits and checks for a pause.
		 */
		long lastCommit;

		Progress(TransItem item) {
			this.item = item;
		}

		@Override
		public void onProgress(long current, long total) {
			long now = System.currentTimeMillis();
			if (now - lastCommit >= PROGRESS_INTERVAL) {
				if (isStopped(item)) {
					throw new CancellationException();
				}
				lastCommit = now;
				item.setCurSize(current);
				if (total > 0) {
					item.setTotalSize(total);
				}
				// Average rate per second since start: 5,000,000 after 2,500 ms gives 2,000,000;
				// max(1, ...) avoids dividing by zero on a callback in the starting millisecond.
				item.setSpeed(current * 1000 / Math.max(1, now - start));
				item.commitChange(mResolver);
			}
		}
	}
}
