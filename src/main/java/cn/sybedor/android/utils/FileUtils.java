/*
 * Stateless helpers of three kinds: finding the app's folders, falling back to internal storage
 * when external isn't there; text work on slash paths; and file operations on java.io.File, namely
 * copy, move with a copy fallback, recursive delete and size. The path helpers only read text and
 * never touch the disk, while the file helpers walk into folders themselves. copyFile and move
 * report failure by exception, their wrappers by a false, null or -1 return.
 */
package cn.sybedor.android.utils;

import android.content.Context;
import android.system.Os;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * File and path helpers. Paths are "/"-separated; a name is the last non-empty segment.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * The folder that holds the app's own files: the app's folder on external storage, or with
     * internal the private files folder.
     */
    public static File getAppRoot(Context context, boolean internal) {
        // The external files folder is null when that storage isn't available, and the private
        // files folder is used then as well.
        File dir = internal ? null : context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }

    /**
     * Same as getAppRoot.
     */
    public static File getStoreRoot(Context context, boolean internal) {
        return getAppRoot(context, internal);
    }

    /**
     * The app's cache folder on external storage or internal; null when external storage is
     * missing. With create the folder is made if it doesn't exist.
     */
    public static File getStorageDir(Context context, boolean external, boolean create) {
        // getExternalCacheDir gives null when external storage is missing; the internal cache
        // folder is used only when external is false.
        File dir = external ? context.getExternalCacheDir() : context.getCacheDir();
        if (dir != null && create)
            dir.mkdirs();
        return dir;
    }

    /**
     * The folder sub inside the external or internal cache folder, made if missing; null when it
     * can't be made.
     */
    public static File getStorageDir(Context context, String sub, boolean external) {
        File root = getStorageDir(context, external, true);
        if (root == null)
            return null;
        File dir = new File(root, sub);
        dir.mkdirs();
        // Checked after mkdirs so an existing folder passes, while a file in the way or a failed
        // mkdirs gives null.
        return dir.isDirectory() ? dir : null;
    }

    /**
     * True when path is top or lies under it.
     */
    public static boolean isSubPath(String top, String path) {
        if (top == null || path == null)
            return false;
        top = normalizePath(top);
        path = normalizePath(path);
        // Adding "/" stops a sibling with a longer name from matching: under "/a/b", both "/a/b"
        // and "/a/b/c" match but "/a/bc" doesn't; top "/" already ends in a slash and matches any
        // absolute path.
        return path.equals(top) || path.startsWith(top.endsWith("/") ? top : top + "/");
    }

    /**
     * Same as isSubPath with root as the top.
     */
    public static boolean isInPath(String root, String path) {
        return isSubPath(root, path);
    }

    /**
     * True when both paths lie on one file system, so a rename can move between them.
     */
    public static boolean isSameStorage(String path1, String path2) {
        try {
            // getFileStore needs both paths to exist; a missing one throws, and the answer is
            // false.
            return Files.getFileStore(new File(path1).toPath())
                    .equals(Files.getFileStore(new File(path2).toPath()));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Collapses repeated slashes and drops a trailing one: "/a//b/" gives "/a/b".
     */
    public static String normalizePath(String path) {
        if (path == null)
            return null;
        path = path.replaceAll("/+", "/");
        // The length check keeps the root "/" as it is.
        if (path.length() > 1 && path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path;
    }

    /**
     * The last non-empty segment: "/a/b/" gives "b", "/" gives "".
     */
    public static String getFileName(String path) {
        if (path == null)
            return "";
        // split drops trailing empty strings but keeps a leading one, so the loop walks back past
        // empties: "a//" gives "a", and "//" gives no parts and "".
        String[] parts = path.split("/");
        for (int i = parts.length - 1; i >= 0; i--) {
            if (!TextUtils.isEmpty(parts[i]))
                return parts[i];
        }
        return "";
    }

    public static String getName(String path) {
        return getFileName(path);
    }

    public static void copyFile(File src, File dest) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            // Opened inside the first try so src is closed even when dest can't be opened; an
            // existing dest is overwritten.
            OutputStream out = new FileOutputStream(dest);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        // read returns -1 at the end, which stops the loop.
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
    }

    /**
     * Renames src to dest, or copies it and deletes src when a rename can't (another file
     * system). Folders are moved with their contents; dest's folder is made when missing.
     */
    public static void move(File src, File dest) throws IOException {
        // The parent is made first because a rename into a missing folder fails.
        if (dest.getParentFile() != null)
            dest.getParentFile().mkdirs();
        // A rename on one file system moves even a whole folder at once; the code below runs only
        // when it fails.
        if (src.renameTo(dest))
            return;
        if (src.isDirectory()) {
            // A false from mkdirs is accepted when dest already is a folder, so the contents are
            // merged into it.
            if (!dest.mkdirs() && !dest.isDirectory())
                throw new IOException("Can't create " + dest);
            File[] children = src.listFiles();
            if (children != null)
                for (File child : children)
                    move(child, new File(dest, child.getName()));
            // src is deleted only after all its children are moved, because File.delete removes
            // only an empty folder.
            if (!src.delete())
                throw new IOException("Can't delete " + src);
        } else {
            copyFile(src, dest);
            if (!src.delete())
                throw new IOException("Can't delete " + src);
        }
    }

    public static boolean moveFile(File src, File dest) {
        try {
            move(src, dest);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean deleteFile(File file) {
        // Null gives false; a folder that still has entries isn't removed and gives false.
        return file != null && file.delete();
    }

    /**
     * Deletes the file, or the folder with everything in it.
     */
    public static boolean deleteRecursively(File file) {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        // Children go first so the folder is empty when its own delete runs; the result reports
        // only that last delete.
        if (children != null)
            for (File child : children)
                deleteRecursively(child);
        return file.delete();
    }

    /**
     * The size of the file, or the sum over everything in the folder.
     */
    public static long getSize(File file) {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        // A plain file, or a folder that can't be listed, counts as its own length.
        if (children == null)
            return file.length();
        long size = 0;
        for (File child : children)
            size += getSize(child);
        return size;
    }

    /**
     * Sets the mode bits (e.g. 0775) and, unless -1, the owner and group; 0 on success, -1 when
     * the system refused.
     */
    public static int setPermissions(String path, int mode, int uid, int gid) {
        try {
            Os.chmod(path, mode);
            // chown runs only when at least one id is given; -1 for the other leaves that id
            // unchanged.
            if (uid >= 0 || gid >= 0)
                Os.chown(path, uid, gid);
            return 0;
        } catch (Exception e) {
            // Any failure from chmod or chown returns -1; a chmod that succeeded before a failed
            // chown isn't undone.
            return -1;
        }
    }
}
