/*
 * Maps a local file to its remote path using the entry that findBakInfo returns for it, or null
 * when there is none. An empty remotePath falls back to "/[Pictures]/[MobilePhoto]" for media
 * entries, or to "/[MobileBackup]/" plus the folder name for other entries.
 */
package cn.sybedor.android.service.impl.backup;

import android.text.TextUtils;

import cn.sybedor.android.service.aidl.BakInfo;
import cn.sybedor.android.utils.StorageUtils;

import java.io.File;

import org.apache.http.util.LangUtils;

class DefaultPathResolver implements PathResolver {
    final BakConfigManager manager;
    
    DefaultPathResolver(BakConfigManager manager) {
        super();
        this.manager = manager;
    }
    private String buildDefaultPath(String account, String localPath, BakInfo bak) {
        String path;
        if (bak.isMediaBak())
            path = "/[Pictures]/[MobilePhoto]";
        else {
            String name = StorageUtils.getFolderName(bak.path);
            File remote = new File("/[MobileBackup]", name);
            path = remote.getPath();
        }
        // Keeps what follows the entry folder. With bak.path "/sdcard/Docs", localPath
        // "/sdcard/Docs/a.txt" and folder name "Docs", the result is "/[MobileBackup]/Docs/a.txt".
        // localPath must start with bak.path.
        return path + localPath.substring(bak.path.length());
    }

    @Override
    public String resolve(String account, String localPath) {
        BakInfo bak = manager.getUserConfig(account).findBakInfo(localPath);
        String path = null;
        if (bak != null) {
            path = bak.remotePath;
            // An empty remotePath builds the default. A remotePath equal to the local path is
            // returned unchanged, and any other remotePath becomes the prefix for the remaining
            // part of the path.
            if (TextUtils.isEmpty(path))
                path = buildDefaultPath(account, localPath, bak);
            else if (!LangUtils.equals(localPath, path))
                path = path + localPath.substring(bak.path.length());
        }
        return path;
    }
}
