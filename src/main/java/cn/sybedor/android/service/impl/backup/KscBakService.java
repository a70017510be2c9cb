/*
 * Backup sub-service and its IPC stub: it owns the backup components, fans events out to them
 * through one listener group, and persists per-account backup settings. onCreate builds the file
 * watcher, scanner, handler and media watcher, and adds them to the dispatcher. It also registers
 * for account, connectivity, mount and transport events. onDestroy undoes both steps, so onCreate
 * must run before the other calls. Config edits are saved through UserBakConfig and then announced
 * to the listeners.
 */
package cn.sybedor.android.service.impl.backup;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.sybedor.android.provider.TransItem;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.SubService;
import cn.sybedor.android.service.aidl.BakInfo;
import cn.sybedor.android.service.aidl.IBackupService;
import cn.sybedor.android.service.aidl.UserBakConfig;
import cn.sybedor.android.service.impl.KscAccountService;

import java.util.List;

import org.apache.http.util.LangUtils;

public class KscBakService extends IBackupService.Stub implements SubService {
	private static final String TAG = "KscBakService";
	
	private final KscService mContext;
	/**
	 * Account last seen logged in; it is cleared only when that same account logs out or is
	 * deleted.
	 */
	private String mAccount;
	
	private BakConfigManager mConfig;
	private BackupListenerGroup mDispatcher;
	private FileWatchManager mObserver;
	private FileScanner mScanner;
	private BackupHandler mHandler;
	private MediaWatcher mMediaObserver;
	
	public KscBakService(KscService ctx) {
		mContext = ctx;
	}
	
	@Override
	public void onCreate() {	
		mDispatcher = new BackupListenerGroup();
		mConfig = BakConfigManager.getInstance(mContext);
		mObserver = new FileWatchManager(mContext, mDispatcher);
		mScanner = new FileScanner(mContext, mDispatcher);
		mHandler = new BackupHandler(mContext, mDispatcher);
		mMediaObserver = new MediaWatcher(mContext, mDispatcher);
		mDispatcher.addListener(mObserver);
		mDispatcher.addListener(mScanner);
		mDispatcher.addListener(mHandler);
		mDispatcher.addListener(mMediaObserver);
		mContext.registerEventListener(
				"IAccountService.CURRENT_CHANGED", this);
		mContext.registerEventListener(
				"IAccountService.LOGINED", this);
		mContext.registerEventListener(
				"IAccountService.LOGOUT", this);
		mContext.registerEventListener(
				"IAccountService.DELETE", this);
		mContext.registerEventListener(
				"KscService.CONNECTIVITY_CHANGE", this);
		mContext.registerEventListener(
				"KscService.MOUNT_STATE", this);
		mContext.registerEventListener(
				"ITransportService.STATE_CHANGE", this);
	}

	@Override
	public void onDestroy() {
		mDispatcher.removeListener(mObserver);
		mDispatcher.removeListener(mScanner);
		mDispatcher.removeListener(mHandler);
		mDispatcher.removeListener(mMediaObserver);
		mContext.unregisterEventListener(
				"IAccountService.CURRENT_CHANGED", this);
		mContext.unregisterEventListener(
				"IAccountService.LOGINED", this);
		mContext.unregisterEventListener(
				"IAccountService.LOGOUT", this);
		mContext.unregisterEventListener(
				"IAccountService.DELETE", this);
		mContext.unregisterEventListener(
				"KscService.CONNECTIVITY_CHANGE", this);
		mContext.unregisterEventListener(
				"KscService.MOUNT_STATE", this);
		mContext.unregisterEventListener(
				"ITransportService.STATE_CHANGE", this);
	}

	@Override
	public void onStart() {	
	}

	@Override
	public void onReceiveAction(Intent intent) {		
	}

	@Override
	public void onReceiveEvent(SubService source, Intent evt) {
		final String action = evt.getAction();
		if (TextUtils.equals(action, "IAccountService.CURRENT_CHANGED") 
				|| TextUtils.equals(action, "IAccountService.LOGINED")) {
			String account = evt.getStringExtra("IKscService.ACCOUNT");
			KscAccountService accountService = 
				(KscAccountService) mContext.getSubService("account");
			// Only a logged-in account with unexpired auth is passed on; otherwise the event is
			// ignored.
			if (accountService.isLogined(account) 
					&& !accountService.isAuthExpired(account)) {
				onLogined(account);
			}
		} else if (TextUtils.equals(action, "IAccountService.DELETE")
				|| TextUtils.equals(action, "IAccountService.LOGOUT")) {
			String account = evt.getStringExtra("IKscService.ACCOUNT");
			onLogout(account);
		} else if (TextUtils.equals(action, 
				"KscService.CONNECTIVITY_CHANGE")) {
			onNetChanged();
		} else if (TextUtils.equals(action, 
				"KscService.MOUNT_STATE")) {
			onMountStateChanged();
		} else if (TextUtils.equals(action, "ITransportService.STATE_CHANGE")) {
			TransItem item = evt.getParcelableExtra("IKscService.EXTRA_DATA");
			if (item != null) {
				onTransportEvent(item);
			}
		}
		
	}
	
	private void onLogined(String account) {
		if (!LangUtils.equals(account, mAccount)) {
			mAccount = account;
		}
		// Listeners are notified even when the account is already the current one.
		mDispatcher.onAccountChanged(account);
	}
	
	private void onLogout(String account) {
		if (LangUtils.equals(account, mAccount)) {
			mAccount = null;
		}
		// Listeners hear about every removed account, not only the current one.
		mDispatcher.onAccountRemoved(account);
	}
	
	/**
	 * Runs a backup now, for the scheduler: the enabled folders are scanned again and what
	 * changed is uploaded.
	 */
	public void runBackup() {
		// Reuses the network-changed notification, which BackupHandler answers by triggering its
		// worker.
		mDispatcher.onNetworkChanged();
	}

	private void onMountStateChanged() {
		// A mount change is dispatched as a network change too.
		mDispatcher.onNetworkChanged();
	}

	private void onNetChanged() {
		// Connectivity changes are dispatched as onStop, which BackupHandler also answers by
		// triggering its worker.
		mDispatcher.onStop();
	}
	
	private void onTransportEvent(TransItem item) {
		// Only failed backup transfers with error 403001 are deleted through the content resolver;
		// all others are kept.
		if (item.getCategory() == TransItem.CAT_BACKUP 
				&& item.getState() == TransItem.STATE_FAIL
				&& item.getError() == 403001) {
			item.delete(mContext.getContentResolver());
		}
	}

	@Override
	public void onEventSent(Intent evt) {
	}

	@Override
	public long needKeepService() {	
		return 0;
	}

	/**
	 * Names of the sub-services this one relies on; the account and transport services are later
	 * fetched by these names.
	 */
	public static String[] getDepends() {
		return new String[] {
				"account", 
				"local_file",
				"transport"
		};
	}

	@Override
	public UserBakConfig getUserConfig(String account) {
		return mConfig.getUserConfig(account);
	}

	@Override
	public void insert(String account, BakInfo info) {
		UserBakConfig userConfig = getUserConfig(account);
		// A path that already has a related backup entry is rejected with a warning, and no event
		// is sent.
		if (!userConfig.hasRelatedBak(info.path)) {
			userConfig.getBaks().add(info);
			// getUserConfig builds a new object on each call, so this save is what keeps the edit.
			userConfig.saveConfig(mContext);
			mDispatcher.onBakInfoEnabled(account, info);
		} else {
			Log.w(TAG, "insert a conflicted bakInfo!");
		}
	}

	@Override
	public void remove(String account, BakInfo info) {
		UserBakConfig userConfig = getUserConfig(account);
		// Entries are matched by path, and the stored instance, not the argument, is removed and
		// reported.
		BakInfo removed = userConfig.findBakInfo(info.path);
		if (removed != null) {
			userConfig.getBaks().remove(removed);
			userConfig.saveConfig(mContext);
			mDispatcher.onBakInfoRemoved(account, removed);
		}
	}

	@Override
	public void setEnabled(String account, boolean enabled) {
		UserBakConfig userConfig = getUserConfig(account);
		// Saves and notifies only on a real change, so setting the same value again fires no
		// event; setOnlyWifi works the same way.
		if (userConfig.isEnabled() != enabled) {
			userConfig.setEnabled(enabled);
			userConfig.saveConfig(mContext);
			mDispatcher.onEnableChanged(account, enabled);
		}
	}

	@Override
	public void setOnlyWifi(String account, boolean onlyWifi) {
		UserBakConfig userConfig = getUserConfig(account);
		if (userConfig.isOnlyWifi() != onlyWifi) {
			userConfig.setOnlyWifi(onlyWifi);
			userConfig.saveConfig(mContext);
			mDispatcher.onWifiOnlyChanged(account, onlyWifi);
		}
	}

	@Override
	public void update(String account, BakInfo info) {
		UserBakConfig userConfig = getUserConfig(account);
		BakInfo ori = userConfig.findBakInfo(info.path);
		// Nothing happens for an unknown path or unchanged content. Otherwise the stored entry is
		// replaced in place and keeps its position in the list.
		if (ori == null || ori.equalsContent(info)) {
			return;
		}
		
		List<BakInfo> baks = userConfig.getBaks();
		baks.set(baks.indexOf(ori), info);
		userConfig.saveConfig(mContext);
		mDispatcher.onBakInfoChanged(account, info);
	}

}
