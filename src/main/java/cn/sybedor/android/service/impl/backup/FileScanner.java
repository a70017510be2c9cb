/*
 * Turns backup events into scan requests for the current account's enabled folders or changed
 * files. The requests are queued on a private handler thread, where ScanHandler compares files
 * against stored diff records. Results come back through onScanResult, which commits only diffs
 * whose account has backup on and whose entry is enabled, then fires onStart once if anything was
 * committed. Event handlers run on the caller's thread, while scans and onScanResult run on the
 * scan thread.
 */
package cn.sybedor.android.service.impl.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import cn.sybedor.android.provider.FileDiff;
import cn.sybedor.android.service.aidl.BakInfo;
import cn.sybedor.android.service.aidl.UserBakConfig;
import cn.sybedor.android.utils.StorageUtils;

import java.io.File;
import java.util.List;

import org.apache.http.util.LangUtils;

public class FileScanner extends BackupListenerAdapter implements ScanCallback {

    private BackupListener listener;
    private Handler handler;
    /**
     * Package-visible so ScanHandler can query stored diffs with it.
     */
    ContentResolver resolver;
    BakConfigManager configStore;
    
    /**
     * The account being scanned. It is null until the first account event and again after that
     * account is removed; while null, ScanHandler returns no diffs.
     */
    String account;
    
    public FileScanner(Context context, BackupListenerGroup listeners) {
        super();
        listener = listeners;
        resolver = context.getContentResolver();
        configStore = BakConfigManager.getInstance(context);
        HandlerThread thread = new HandlerThread("FileScanner");
        thread.start();
        handler = new ScanHandler(this, thread.getLooper());
    }

    private void requestScan(String path) {
        // The message carries this object as its callback, which ScanHandler casts back to
        // ScanCallback.
        Message m = handler.obtainMessage(1000, this);
        Bundle b = new Bundle();
        b.putString("extra_path", path);
        m.setData(b);
        m.sendToTarget();
    }
    
    private void scanConfigured()  {
        // Drops queued scans first, so a switch of account or settings leaves no pending scans of
        // the old folders; a scan already running is not stopped.
        cancelScan();
        
        UserBakConfig config = configStore.getUserConfig(account);
        if (!config.isEnabled())
            return;
        List<BakInfo> infos = config.getBaks();
        for (BakInfo bak: infos) {
            if (bak.enabled)
                requestScan(bak.path);
        }
    }
    
    private void cancelScan() {
        // Removes only waiting messages with code 1000.
        handler.removeMessages(1000);
    }

    @Override
    public void onAccountChanged(String acc) {
        // Repeating the same account is ignored, so no rescan happens.
        if (!LangUtils.equals(acc, account)) {
            account = acc;
            scanConfigured();
        }
    }
    
    @Override
    public void onBakInfoEnabled(String acc, BakInfo bak) {
        if (LangUtils.equals(acc, account) && bak.enabled)
            requestScan(bak.path);
    }
    
    @Override
    public void onFileChanged(String acc, String filepath) {
        if (LangUtils.equals(acc, account)) {
            File file = new File(filepath);
            // Uses the same filter as the watchers and ScanHandler, so a rejected file is never
            // queued.
            if (configStore.getFileFilter().accept(file)) {
                UserBakConfig config = configStore.getUserConfig(acc);
                if (config.isEnabled()) {
                    BakInfo bak = config.findBakInfo(filepath);
                    if (bak != null && bak.enabled)
                        requestScan(filepath);
                }
            }
        }
    }

    @Override
    public void onAccountRemoved(String acc) {
        if (LangUtils.equals(acc, account)) {
            cancelScan();
            // so that signing in again scans the folders for what changed meanwhile
            account = null;
        }
    }

    @Override
    public void onBakInfoChanged(String acc, BakInfo bak) {
        if (LangUtils.equals(acc, account) && bak.enabled)
            requestScan(bak.path);
    }

    @Override
    public void onEnableChanged(String acc, boolean enable) {
        if (LangUtils.equals(acc, account)) {
            if (enable)
                scanConfigured();
            else
                cancelScan();
        }
    }

    @Override
    public void onNetworkChanged() {
        // With an account set, a network change rescans when storage is ready and otherwise drops
        // waiting scans.
        if (!TextUtils.isEmpty(account)) {
            if (StorageUtils.isStorageReady()) {
                scanConfigured();
            } else {
                cancelScan();
            }
        }
    }

    /**
     * Called on the scan thread. Each diff is checked against its own account's config, not the
     * current one; for example, three diffs with one disabled entry commit two and call onStart
     * once.
     */
    @Override
    public void onScanResult(List diffs) {
        if (diffs == null)
            return;
        int changed = 0;
        for (Object obj: diffs) {
            FileDiff diff = (FileDiff)obj;
            String acc = diff.getAccount();
            UserBakConfig config = configStore.getUserConfig(acc);
            if (config.isEnabled()) {
                BakInfo bak = config.findBakInfo(diff.getPath());
                if(bak != null && bak.enabled) {
                    diff.commitChange(resolver);
                    changed++;
                }
            }
        }
        if (changed > 0)
            listener.onStart();
    }
}
