/*
 * Processes pending file-diff rows from a cursor on a looper thread, backing up each diff that the
 * user's config covers. processItem marks a row 2001 before work and 2002 on any failure.
 * uploadDiff marks it 2003 once the remote copy already matches, or once a transfer or folder
 * creation has been issued.
 */
package cn.sybedor.android.service.impl.backup;

import android.database.Cursor;
import android.os.Looper;
import android.text.TextUtils;

import cn.sybedor.android.provider.FileDiff;
import cn.sybedor.android.provider.KssFile;
import cn.sybedor.android.sdk.api.ApiClient2;
import cn.sybedor.android.service.impl.CursorProcessor;
import cn.sybedor.android.utils.FileDigest;

import java.io.File;

import org.apache.http.util.LangUtils;

class DiffWorker extends CursorProcessor {

	final BackupHandler owner;
	
	public DiffWorker(BackupHandler owner, Looper loop, Cursor c) {
		super(loop, c, false, 1000L);
		this.owner = owner;
	}

	private boolean isUpToDate(ApiClient2 api, String remotePath, String localPath) {
		remotePath = KssFile.makeRequestPath(owner.resolver, remotePath);
		boolean isUpToDate = false;
		try {
			// Any failure of the metadata call or the hashing yields false, so the file is
			// uploaded again.
			isUpToDate = LangUtils.equals(api
					.getMetadata(remotePath, false, -1, -1, -1, null, null).sha1,
					FileDigest.sha1(new File(localPath)));
		} catch (Exception e) {
		}
		return isUpToDate;
	}
	
	private void uploadDiff(FileDiff diff) {
		String account = diff.getAccount();
    	String localPath = diff.getPath();
    	String remotePath = owner.config.getChangeListener().resolve(account, localPath);
    	if (TextUtils.isEmpty(remotePath)) {
    		// Exceptions thrown here reach processItem, which records state 2002 for the row.
    		throw new IllegalStateException("no available remotepath!");
    	}
    	
    	ApiClient2 api = owner.accountService.getUnexpiredApi(account);
    	if (api == null) {
    		throw new IllegalStateException("Account not login!");
    	}
    	if (isUpToDate(api, remotePath, localPath)) {
    		diff.setInt("state", 2003);
			diff.commitChange(owner.resolver);
    		return;
    	}
		if ((new File(localPath)).isFile()) {
			// Files upload into the parent folder of the resolved path; for example, remote path
			// /Backup/a.jpg uploads the file into /Backup.
			remotePath = (new File(remotePath)).getParent();
			int transID = owner.transportService.backupUpload(localPath, remotePath);
			diff.setInt("trans_id", transID);
		} else {
			// Anything that is not a regular file, such as a directory, is created as a remote
			// folder instead.
			api.createFolder(remotePath);
		}
		diff.setInt("state", 2003);
		diff.commitChange(owner.resolver);
	}
	
	@Override
	protected void processItem(Cursor c) {
		FileDiff diff = new FileDiff(c);
		if (shouldBackup(diff)) {
			try {
				diff.setInt("state", 2001);
				diff.commitChange(owner.resolver);
				uploadDiff(diff);
			} catch (Exception e) {
				diff.setInt("state", 2002);
				diff.commitChange(owner.resolver);
			}
		}
	}
	
	protected boolean shouldBackup(FileDiff diff) {
		String path = diff.getPath();
		String account = diff.getAccount();
		return owner.config.getUserConfig(account).needsBackup(path);
	}

	
}
