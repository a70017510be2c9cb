/*
 * Keeps a DirectoryWatcher on each enabled folder of the current account and reports every file
 * event to the listener group as onFileChanged for that account. Any change to the account's
 * entries or enable setting rebuilds the whole set: all watchers stop, then one starts per enabled
 * entry, or none when backup is off.
 */
package cn.sybedor.android.service.impl.backup;

import android.content.Context;
import android.text.TextUtils;

import cn.sybedor.android.service.aidl.BakInfo;
import cn.sybedor.android.service.aidl.UserBakConfig;
import cn.sybedor.android.utils.StorageUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.http.util.LangUtils;

public class FileWatchManager extends BackupListenerAdapter
        implements FileEventListener {

    private BackupListenerGroup listeners;
    private BakConfigManager configStore;
    /**
     * FIFO queue of running DirectoryWatcher objects; stopAll empties it.
     */
    private Queue watchers;
    private String account;
    
    public FileWatchManager(Context context, BackupListenerGroup listeners) {
        super();
        this.listeners = listeners;
        configStore = BakConfigManager.getInstance(context);
        watchers = new LinkedList();
    }

    private void scanConfigured()  {
        stopAll();
        
        UserBakConfig config = configStore.getUserConfig(account);
        if (!config.isEnabled())
            return;
        List<BakInfo> infos = config.getBaks();
        for (BakInfo bak: infos) {
            if (bak.enabled)
                startWatch(bak.path);
        }
    }
    
    private void startWatch(String path) {
        DirectoryWatcher watcher = new DirectoryWatcher(path, this);
        // Each watcher gets the config's file filter, which decides which subdirectories get
        // observers.
        watcher.setFilter(configStore.getFileFilter());
        watcher.start();
        watchers.add(watcher);
    }
    
    private void stopAll() {
        while (watchers.size() > 0) {
            DirectoryWatcher watcher = (DirectoryWatcher)watchers.poll();
            watcher.stop();
        }
    }

    @Override
    public void onAccountChanged(String acc) {
        // The same account again is ignored, leaving the watchers as they are.
        if (!LangUtils.equals(acc, account)) {
            account = acc;
            scanConfigured();
        }
    }
    
    @Override
    public void onBakInfoEnabled(String acc, BakInfo bak) {
        if (LangUtils.equals(acc, account))
            scanConfigured();
    }
    
    @Override
    public void onAccountRemoved(String acc) {
        if (LangUtils.equals(acc, account)) {
            stopAll();
            account = null;
        }
    }

    @Override
    public void onBakInfoChanged(String acc, BakInfo bak) {
        if (LangUtils.equals(acc, account))
            scanConfigured();
    }

    @Override
    public void onEnableChanged(String acc, boolean enable) {
        // Both true and false rebuild; with backup off, the rebuild only stops the watchers.
        if (LangUtils.equals(acc, account))
            scanConfigured();
    }

    @Override
    public void onNetworkChanged() {
        // When storage is not ready, watching stops until a later event rebuilds it.
        if (!TextUtils.isEmpty(account)) {
            if (StorageUtils.isStorageReady()) {
                scanConfigured();
            } else {
                stopAll();
            }
        }
    }

    @Override
    public void onFileEvent(String filepath) {
        // Tags the event with the account current at that moment; FileScanner drops it if that
        // differs from its own account.
        listeners.onFileChanged(account, filepath);
    }

    @Override
    public void onBakInfoRemoved(String acc, BakInfo bak) {
        if (LangUtils.equals(acc, account))
            scanConfigured();
    }
}
