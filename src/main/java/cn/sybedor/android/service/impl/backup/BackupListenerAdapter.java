/*
 * Implements every BackupListener event as an empty method, so a component such as FileScanner,
 * FileWatchManager or MediaWatcher overrides only the events it reacts to.
 */
package cn.sybedor.android.service.impl.backup;

import cn.sybedor.android.service.aidl.BakInfo;

public class BackupListenerAdapter implements BackupListener {

    @Override
    public void onStart() {}

    @Override
    public void onStop() {}

    @Override
    public void onNetworkChanged() {}

    @Override
    public void onAccountChanged(String acc) {}

    @Override
    public void onAccountRemoved(String acc) {}

    @Override
    public void onFileChanged(String account, String path) {}

    @Override
    public void onEnableChanged(String account, boolean enable) {}

    @Override
    public void onWifiOnlyChanged(String account, boolean wifionly) {}

    @Override
    public void onBakInfoChanged(String account, BakInfo bak) {}

    @Override
    public void onBakInfoRemoved(String account, BakInfo bak) {}

    @Override
    public void onBakInfoEnabled(String account, BakInfo bak) {}

}
