/*
 * Runs a provider call for one account only while that account still equals the stored
 * "synced_account" preference, so work queued for an account that has since changed is dropped.
 * When hasDest is set, filePath is split into parent directory and file name and passed as extras;
 * otherwise the call gets a null bundle.
 */
package cn.sybedor.android.service.impl.fileinfo;

import android.os.Bundle;
import android.text.TextUtils;

import cn.sybedor.android.provider.KssProvider;

import java.io.File;

class AccountProviderRunnable implements Runnable {
	final KscFileInfoService service;
	final String account;
	final boolean hasDest;
	final String filePath;
	final String action;
	final String target;

	AccountProviderRunnable(KscFileInfoService service, String account,
			boolean hasDest, String filePath, String action, String target) {
		this.service = service;
		this.account = account;
		this.hasDest = hasDest;
		this.filePath = filePath;
		this.action = action;
		this.target = target;
	}

	@Override
	public void run() {
		boolean logged = TextUtils.equals(service.mPreferences.getString(
				"synced_account", null), account);
		if (!(logged))
			return;
		Bundle bundle = null;
		if (hasDest) {
			File des = new File(filePath);
			bundle = new Bundle();
			bundle.putString("des_dir", des.getParent());
			bundle.putString("des_name", des.getName());
		}
		KssProvider.callProvider(service.mResolver, KssProvider.getContentUri(),
				action, target, bundle);
	}
}
