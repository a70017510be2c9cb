package cn.sybedor.android.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.format.DateFormat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.Locale;

/**
 * External storage (the "sdcard") and local path helpers.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    public static boolean isSdcardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isAvailable() {
        return isSdcardAvailable();
    }

    public static boolean isStorageAvailable() {
        return isSdcardAvailable();
    }

    public static boolean isStorageReady() {
        return isSdcardAvailable();
    }

    public static boolean isExternalStorageReady() {
        return isSdcardAvailable();
    }

    public static String getSdcardPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static String getRootPath() {
        return getSdcardPath();
    }

    /**
     * Where files are copied before they are handed to another app: a folder on external storage,
     * made if missing.
     */
    public static String getShareDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Sybedor/.share");
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * The app's files folder on external storage, or the private one when there is none.
     */
    public static File getStorageDir(Context context) {
        return FileUtils.getAppRoot(context, false);
    }

    /**
     * A meta-data string of the application in the manifest; throws when the package is unknown.
     */
    public static String getMetaData(Context context, String key)
            throws PackageManager.NameNotFoundException {
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
        return info.metaData == null ? null : info.metaData.getString(key);
    }

    /**
     * The icon of the APK file at path, or null when it isn't one.
     */
    public static Drawable getApkIcon(Context context, String path) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageArchiveInfo(path, 0);
        if (pi == null || pi.applicationInfo == null)
            return null;
        pi.applicationInfo.sourceDir = path;
        pi.applicationInfo.publicSourceDir = path;
        return pi.applicationInfo.loadIcon(pm);
    }

    public static String formatDate(Context context, long time) {
        Date date = new Date(time);
        return DateFormat.getDateFormat(context).format(date) + " "
                + DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * "512 B", "1.5 KB", "3.2 MB", "1.0 GB".
     */
    public static String formatSize(long size) {
        if (size < 1024)
            return size + " B";
        String[] units = { "KB", "MB", "GB", "TB" };
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * The text after the last dot of the name, without the dot; "" when there is none.
     */
    public static String getExtension(String name) {
        String file = getFileName(name);
        int dot = file.lastIndexOf('.');
        return dot < 0 ? "" : file.substring(dot + 1);
    }

    public static String getFileName(String path) {
        return FileUtils.getFileName(path);
    }

    public static String getFolderName(String path) {
        return FileUtils.getFileName(path);
    }

    public static String joinPath(String parent, String name) {
        return new File(parent, name).getPath();
    }

    /**
     * False for an empty path and for a symbolic link, which a walk over a folder's children
     * doesn't follow.
     */
    public static boolean isValidPath(String path) {
        return path != null && path.length() > 0 && !Files.isSymbolicLink(new File(path).toPath());
    }

    /**
     * Copies the file src into dir; when the name is taken there, "name 1.ext", "name 2.ext" ...
     * is used. Returns the new path, or null when the copy failed.
     */
    public static String copyToDir(String src, String dir) {
        String name = getFileName(src);
        String ext = getExtension(name);
        String base = ext.length() == 0 ? name : name.substring(0, name.length() - ext.length() - 1);
        File dest = new File(dir, name);
        for (int i = 1; dest.exists(); i++)
            dest = new File(dir, base + " " + i + (ext.length() == 0 ? "" : "." + ext));
        try {
            FileUtils.copyFile(new File(src), dest);
            return dest.getPath();
        } catch (IOException e) {
            dest.delete();
            return null;
        }
    }
}
