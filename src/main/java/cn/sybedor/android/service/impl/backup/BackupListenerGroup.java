/*
 * Fans each backup event out to every registered listener, so one object can be handed around as
 * the single listener. Listeners are called in the order they were added, on the caller's thread,
 * and one that throws stops the dispatch to those after it. FileWatchManager and MediaHandler
 * report file changes through a group, so those changes reach FileScanner only if it is registered
 * in the same group.
 */
package cn.sybedor.android.service.impl.backup;

import cn.sybedor.android.service.aidl.BakInfo;

import java.util.ArrayList;
import java.util.List;

public class BackupListenerGroup implements BackupListener {

    /**
     * Raw list of BackupListener. The cast in each dispatch holds because addListener only accepts
     * listeners.
     */
    private List listeners;
    
    public BackupListenerGroup() {
        super();
        listeners = new ArrayList();
    }

    @Override
    public void onStart() {
        // Adding or removing a listener from inside a callback changes the list being iterated,
        // which the ArrayList iterator reports with ConcurrentModificationException.
        for (Object obj: listeners) {
            BackupListener listener = (BackupListener)obj;
            listener.onStart();
        }
    }

    @Override
    public void onStop() {
        for (Object obj: listeners) {
            BackupListener listener = (BackupListener)obj;
            listener.onStop();
        }
    }

    @Override
    public void onNetworkChanged() {
        for (Object obj: listeners) {
            BackupListener listener = (BackupListener)obj;
            listener.onNetworkChanged();
        }
    }

    /**
     * No duplicate check: a listener added twice receives each event twice.
     */
    public void addListener(BackupListener listener) {
        listeners.add(listener);
    }
    
    @Override
    public void onAccountChanged(String account) {
        for (Object obj: listeners) {
            BackupListener listener = (BackupListener)obj;
            listener.onAccountChanged(account);
        }
    }
    
    @Override
    public void onFileChanged(String account, String path) {
        for (Object obj: listeners) {
            BackupListener listener = (BackupListener)obj;
            listener.onFileChanged(account, path);
        }
    }

    @Override
    public void onAccountRemoved(String account) {
        for (Object obj: listeners) {
            BackupListener listener = (BackupListener)obj;
            listener.onAccountRemoved(account);
        }
    }

    @Override
    public void onEnableChanged(String account, boolean enable) {
        for (Object obj: listeners) {
            BackupListener listener = (BackupListener)obj;
            listener.onEnableChanged(account, enable);
        }
    }

    @Override
    public void onWifiOnlyChanged(String account, boolean wifionly) {
        for (Object obj: listeners) {
            BackupListener listener = (BackupListener)obj;
            listener.onWifiOnlyChanged(account, wifionly);
        }
    }

    @Override
    public void onBakInfoChanged(String account, BakInfo bak) {
        for (Object obj: listeners) {
            BackupListener listener = (BackupListener)obj;
            listener.onBakInfoChanged(account, bak);
        }
    }

    @Override
    public void onBakInfoRemoved(String account, BakInfo bak) {
        for (Object obj: listeners) {
            BackupListener listener = (BackupListener)obj;
            listener.onBakInfoRemoved(account, bak);
        }
    }

    @Override
    public void onBakInfoEnabled(String account, BakInfo bak) {
        for (Object obj: listeners) {
            BackupListener listener = (BackupListener)obj;
            listener.onBakInfoEnabled(account, bak);
        }
    }

    /**
     * Removes one occurrence, matched with equals; a listener that was never added is ignored.
     */
    public void removeListener(BackupListener listener) {
        listeners.remove(listener);
    }

}
