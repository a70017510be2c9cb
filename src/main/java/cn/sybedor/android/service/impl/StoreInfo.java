/*
 * Maps a cloud path to its local copy through service.getSavePath. Each copy's sha1 is cached by
 * absolute path and reused while the file's length and modification time match. clean either wipes
 * the store directory and the cache, or walks the tree and deletes each entry whose cloud path a
 * FileRequest query no longer returns. The links map lives only in memory and, like the digest
 * cache, is guarded by the object's lock.
 */
package cn.sybedor.android.service.impl;

import android.os.RemoteException;
import android.text.TextUtils;

import cn.sybedor.android.provider.FileRequest;
import cn.sybedor.android.provider.FileType;
import cn.sybedor.android.provider.NotifyMode;
import cn.sybedor.android.service.aidl.FileStoreInfo;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.Result;
import cn.sybedor.android.utils.FileDigest;
import cn.sybedor.android.utils.FileUtils;

import android.database.Cursor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One account's local store: the copies of its cloud files under the account directory, at the
 * same relative path as in the cloud. It answers where a cloud path's copy is and its sha1 (kept
 * per file until the file's size or time changes), and keeps the account's links.
 */
class StoreInfo {
	final KscLocalFileService service;
	final String account;

	/** local path -> { length, lastModified, sha1 } */
	private final HashMap<String, Object[]> mDigests = new HashMap<String, Object[]>();
	/**
	 * Maps a related path to a link path; a second addLink for the same related path replaces the
	 * first.
	 */
	private final HashMap<String, String> mLinks = new HashMap<String, String>();

	StoreInfo(KscLocalFileService service, String account) {
		this.service = service;
		this.account = account;
	}

	private File getRoot() {
		return service.getStoreDir(account);
	}

	synchronized void init() {
		getRoot().mkdirs();
	}

	synchronized void release() {
		// Drops only the cached sha1s; the files and links stay.
		mDigests.clear();
	}

	private File getLocalFile(String cloudPath) {
		// A null or empty cloud path has no local copy.
		if (TextUtils.isEmpty(cloudPath)) {
			return null;
		}
		String local = service.getSavePath(account, cloudPath);
		return local == null ? null : new File(local);
	}

	private synchronized String getSha1(File file) {
		String key = file.getAbsolutePath();
		Object[] digest = mDigests.get(key);
		// Recomputed when there is no entry or the length or time differs; for example, a file
		// appended to since the last call has a new length and gets a new sha1.
		if (digest == null || (Long) digest[0] != file.length()
				|| (Long) digest[1] != file.lastModified()) {
			try {
				digest = new Object[] { file.length(), file.lastModified(), FileDigest.sha1(file) };
			} catch (Exception e) {
				// A failed digest returns null without caching, so the next call tries again.
				return null;
			}
			mDigests.put(key, digest);
		}
		return (String) digest[2];
	}

	/** Fills the local path of info's remote path when a copy exists. */
	void apply(FileStoreInfo info) {
		// Reads the remote path, unlike updateInfo, which reads info's path. Only regular files
		// count, so a folder leaves the local path unset.
		File file = getLocalFile(info.getRemotePath());
		if (file != null && file.isFile()) {
			info.setLocalPath(file.getAbsolutePath());
		}
	}

	/**
	 * For info's cloud path, fills the local copy's path (as both path and local path) and sha1
	 * when the copy exists, then reports info to the callback.
	 */
	void updateInfo(FileStoreInfo info, ICallback callback) {
		File file = getLocalFile(info.getPath());
		if (file != null && file.isFile()) {
			// The cloud path is copied into the remote path before path is overwritten with the
			// local one, so the order of these setters matters.
			info.setRemotePath(info.getPath());
			info.setLocalPath(file.getAbsolutePath());
			info.setPath(file.getAbsolutePath());
			// May be null if hashing failed.
			info.setSha1(getSha1(file));
		}
		// Without a callback the info is still updated in place.
		if (callback != null) {
			Result result = new Result();
			result.setParcelableResult(info);
			try {
				callback.done(result);
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * Deletes the account's copies: all of them, or with onlyNotExist only those whose cloud
	 * path the file tree no longer holds.
	 */
	boolean clean(boolean onlyNotExist) {
		File root = getRoot();
		if (!onlyNotExist) {
			// The root is recreated and the cache cleared even if deletion partly failed; the
			// return value reports that result.
			boolean done = FileUtils.deleteRecursively(root);
			release();
			root.mkdirs();
			return done;
		}
		// Starts with an empty cloud prefix, so a top-level entry named a becomes cloud path /a.
		cleanMissing(root, "");
		return true;
	}

	private void cleanMissing(File dir, String cloudDir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String cloudPath = cloudDir + "/" + file.getName();
			// A missing entry is deleted whole, folder or not; only folders that still exist are
			// descended into.
			if (!existsInCloud(cloudPath)) {
				FileUtils.deleteRecursively(file);
			} else if (file.isDirectory()) {
				cleanMissing(file, cloudPath);
			}
		}
	}

	private boolean existsInCloud(String cloudPath) {
		Cursor cursor = service.getContext().getContentResolver().query(
				FileRequest.buildUriWithMode(cloudPath, 0, 0, FileType.ALL, 3, NotifyMode.NOT_DO),
				null, null, null, null);
		try {
			// Any returned row counts as the path existing, and a null cursor counts as missing,
			// so its copy gets deleted.
			return cursor != null && cursor.getCount() > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/** The files have already been moved; only the links follow them. */
	synchronized void onMoved(String path, String newPath) {
		// Only an exact key match moves; links keyed under a moved folder's children keep their
		// old keys.
		String link = mLinks.remove(path);
		if (link != null) {
			mLinks.put(newPath, link);
		}
	}

	synchronized void addLink(String reletedPath, String linkPath) {
		mLinks.put(reletedPath, linkPath);
	}

	/** Creates a folder of the store beside a known path. */
	synchronized void addNode(String reletedPath, String newNodePath) {
		// reletedPath is not read; the folder is created at newNodePath relative to the store
		// root.
		new File(getRoot(), newNodePath).mkdirs();
	}

	synchronized Map getLinks() {
		// Returns a copy so callers can iterate without holding the lock.
		return new HashMap<String, String>(mLinks);
	}

	synchronized void removeLink(String linkPath) {
		// Collection.remove drops one entry whose value equals linkPath, even if several map to
		// it.
		mLinks.values().remove(linkPath);
	}
}
