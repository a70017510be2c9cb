/*
 * Events passed between the parts of the backup service: start and stop, network changes, account
 * changes, file changes, the enable and Wi-Fi-only settings, and per-folder entry changes, each
 * tagged with its account.
 */
package cn.sybedor.android.service.impl.backup;

import cn.sybedor.android.service.aidl.BakInfo;

public interface BackupListener {
    public void onStart();
    public void onStop();
    
    public void onNetworkChanged();
    public void onAccountChanged(String account);
    public void onAccountRemoved(String account);
    public void onFileChanged(String account, String path);
    
    public void onEnableChanged(String account, boolean enable);
    public void onWifiOnlyChanged(String account, boolean wifionly);
    
    public void onBakInfoChanged(String account, BakInfo bak);
    public void onBakInfoRemoved(String account, BakInfo bak);
    public void onBakInfoEnabled(String account, BakInfo bak);
}
