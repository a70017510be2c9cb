/*
 * Backup listener that drives a DiffWorker on its own "BakHandler" HandlerThread. The worker is
 * seeded with a cursor over file diffs whose state is 2000, ordered by _id. Account, network,
 * start and stop events all just trigger the worker. A Wi-Fi-only change is passed straight to the
 * transport service for the backup category.
 */
package cn.sybedor.android.service.impl.backup;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.HandlerThread;

import cn.sybedor.android.provider.FileDiff;
import cn.sybedor.android.provider.TransItem;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.impl.KscAccountService;
import cn.sybedor.android.service.impl.KscTransportService;

public class BackupHandler extends BackupListenerAdapter {

	/**
	 * Package-visible so that DiffWorker can reach the resolver, config and services through its
	 * owner.
	 */
	ContentResolver resolver;
	BakConfigManager config;
	KscAccountService accountService;
	KscTransportService transportService;
	private DiffWorker worker;
	
	public BackupHandler(KscService ctx, BackupListenerGroup group) {
		resolver = ctx.getContentResolver();
		config = BakConfigManager.getInstance(ctx);
		accountService = (KscAccountService) ctx.getSubService("account");
		transportService = (KscTransportService) ctx.getSubService("transport");
		HandlerThread handlerThr = new HandlerThread("BakHandler");
		handlerThr.start();
		// The thread is started first because getLooper returns null for a thread that is not
		// alive.
		worker = new DiffWorker(this, handlerThr.getLooper(), queryPendingDiffs());
	}
	
	private Cursor queryPendingDiffs() {
		Cursor cursor = resolver.query(FileDiff.getContentUri(), null, "state=?", 
				new String[] { String.valueOf(2000) }, "_id");
		return cursor;
	}
	
	@Override
	public void onAccountChanged(String account) {
		worker.trigger();
	}

	@Override
	public void onAccountRemoved(String account) {
		worker.trigger();
	}

	@Override
	public void onWifiOnlyChanged(String account, boolean wifionly) {
		transportService.setOnlyUseWifi(account, TransItem.CAT_BACKUP, wifionly);
	}

	@Override
	public void onNetworkChanged() {
		worker.trigger();
	}

	@Override
	public void onStart() {
		worker.trigger();
	}

	@Override
	public void onStop() {
		worker.trigger();
	}
	
}
