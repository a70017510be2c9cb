/*
 * Holds one account's backup settings in a Bundle read from its preferences under
 * "config_backup_user", with defaults for the enable and Wi-Fi-only flags. Loading also adds an
 * entry for each known camera, screenshot and recorder folder that exists on storage and is not
 * already listed, so the list mixes stored entries with found ones. The constructor fills the
 * folder table before calling load, which needs it. The merged list lives only in extras, because
 * nothing here writes it back to the preferences.
 */
package cn.sybedor.android.service.impl.backup;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import cn.sybedor.android.SybedorResourceIds;
import cn.sybedor.android.service.aidl.BackupInfo;
import cn.sybedor.android.utils.PrefsUtils;
import cn.sybedor.android.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;

public class BackupConfig {
    /**
     * Shared loader set on every loaded Bundle, so stored BackupInfo parcels can be turned back
     * into objects.
     */
    public static final ClassLoader classLoader = new BackupClassLoader();
    
    /**
     * Read once when the class is initialised, so every folder path below uses the storage root of
     * that moment.
     */
    private static final String rootPath = StorageUtils.getRootPath();
    
    private Context context;
    private String account;
    private Bundle extras;
    /**
     * Raw list of Pair(absolute folder path, label), and several paths share one label; with a
     * root of "/sdcard" the third entry is ("/sdcard/DCIM/Camera", camera label).
     */
    private ArrayList folders;
    
    public BackupConfig(Context context, String account) {
        super();
        this.context = context;
        this.account = account;
        initFolders();
        load();
    }
    
    /**
     * Only tests that the key exists, so a stored but empty bundle still counts as a user config.
     */
    public static boolean hasUserConfig(Context context, String account) {
        PrefsUtils utils = PrefsUtils.getPrefs(context, account);
        return utils.contains("config_backup_user");
    }

    
    @SuppressWarnings("unchecked")
    private void initFolders() {
        folders = new ArrayList();
        folders.add(new Pair(rootPath + "/DCIM/100MEDIA", 
                context.getString(SybedorResourceIds.folder_camera)));
        folders.add(new Pair(rootPath + "/Camera", 
                context.getString(SybedorResourceIds.folder_camera)));
        folders.add(new Pair(rootPath + "/DCIM/Camera", 
                context.getString(SybedorResourceIds.folder_camera)));
        
        folders.add(new Pair(rootPath + "/ScreenCapture", 
                context.getString(SybedorResourceIds.folder_screenshots)));
        folders.add(new Pair(rootPath + "/Pictures/Screenshots", 
                context.getString(SybedorResourceIds.folder_screenshots)));
        folders.add(new Pair(rootPath + "/MIUI/screen_cap", 
                context.getString(SybedorResourceIds.folder_screenshots)));
        folders.add(new Pair(rootPath + "/Pictures/Screenshotst", 
                context.getString(SybedorResourceIds.folder_screenshots)));
        
        folders.add(new Pair(rootPath + "/Recorder", 
                context.getString(SybedorResourceIds.folder_sound)));
        folders.add(new Pair(rootPath + "/Sounds", 
                context.getString(SybedorResourceIds.folder_sound)));
        folders.add(new Pair(rootPath + "/MIUI/sound_recorder", 
                context.getString(SybedorResourceIds.folder_sound)));
    }

    private PrefsUtils getPrefs() {
        return PrefsUtils.getPrefs(context, account);
    }
    
    public String getAccount() {
        return account;
    }
    
    /**
     * Returns a new list, so adding to or removing from it leaves extras unchanged, though the
     * entries are the same objects; it is empty when nothing is stored or found.
     */
    @SuppressWarnings("unchecked")
    public ArrayList getBackupInfos() {
        ArrayList<BackupInfo> infos = extras.getParcelableArrayList("extra_info");
        ArrayList result = new ArrayList();
        if (infos != null) {
            for (BackupInfo each : infos)
                result.add(each);
        }
        return result;
    }
    
    public boolean isEnabled() {
        return extras.getBoolean("extra_enable", false);
    }
    
    public boolean isOnlyWifi() {
        // Defaults to true, the same value load stores when the key is missing.
        return extras.getBoolean("extra_only_wifi", true);
    }
    
    public void load() {
        extras = getPrefs().getBundle("config_backup_user", null);
        if (extras == null)
            extras = new Bundle();
        // Must be set before the first read of "extra_info", which unparcels the stored BackupInfo
        // list.
        extras.setClassLoader(classLoader);
        
        if (!extras.containsKey("extra_enable"))
            extras.putBoolean("extra_enable", false);
        
        if (!extras.containsKey("extra_only_wifi"))
            extras.putBoolean("extra_only_wifi", true);
        
        // With storage not ready, the stored list is kept as it is and no folders are probed.
        if (!StorageUtils.isStorageReady())
            return;
        
        @SuppressWarnings("unchecked")
        ArrayList infos = new ArrayList();
        infos.addAll(getBackupInfos());
        for (Object obj: folders) {
            Pair<String, String> pair = (Pair<String, String>) obj;
            File dir = new File(pair.first);
            if (dir.exists() && dir.isDirectory()) {
                BackupInfo bi = new BackupInfo();
                bi.path = pair.first;
                bi.name = pair.second;
                bi.enabled = true;
                bi.custom = false;
                // Duplicates are decided by contains, using BackupInfo's own equality, so an equal
                // stored entry keeps its settings and no second copy is added.
                if (!infos.contains(bi))
                    infos.add(bi);
            }
        }
        extras.putParcelableArrayList("extra_info", infos);
    }

}
