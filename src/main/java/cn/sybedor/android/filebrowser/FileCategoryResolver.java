/*
 * Maps a file name to a category by its lower-cased extension, checking apk first and then the
 * comma lists FileTypes holds under indexes 0, 2, 3 and 4, and falls back to All. loadFiles walks
 * a folder tree depth-first through the filter, keeps the files whose resolved category matches,
 * and sorts the whole result once at the end when a comparator is given.
 */
package cn.sybedor.android.filebrowser;

import android.content.Context;

import cn.sybedor.android.provider.FileTypes;
import cn.sybedor.android.utils.StorageUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Tells a file's category by its extension and finds the files of a category under a folder. */
public class FileCategoryResolver {

    public FileCategoryResolver(Context context) {
    }

    public static FileCategory resolve(String path) {
        String extension = StorageUtils.getExtension(path).toLowerCase();
        if (extension.length() == 0) {
            return FileCategory.All;
        }
        if (extension.equals("apk")) {
            return FileCategory.Apk;
        }
        // The order of checks decides ties: an extension listed under both list 0 and list 3
        // resolves to Picture.
        if (contains(0, extension)) {
            return FileCategory.Picture;
        }
        if (contains(2, extension)) {
            return FileCategory.Music;
        }
        if (contains(3, extension)) {
            return FileCategory.Video;
        }
        if (contains(4, extension)) {
            return FileCategory.Doc;
        }
        return FileCategory.All;
    }

    private static boolean contains(int type, String extension) {
        // The list is split on every call with no trimming, so an entry only matches when it is
        // written exactly, with no space after its comma.
        return Arrays.asList(FileTypes.getInstance().getExtensions(type).split(",")).contains(extension);
    }

    /** The files of the category in root and the folders below that the filter lets through. */
    public ArrayList<File> loadFiles(FileCategory category, FileFilter filter, Comparator<File> order, File root) {
        ArrayList<File> files = new ArrayList<File>();
        collect(category, filter, root, files);
        if (order != null) {
            Collections.sort(files, order);
        }
        return files;
    }

    private void collect(FileCategory category, FileFilter filter, File dir, List<File> out) {
        // A null dir, or a listing that fails because the path is no folder or cannot be read,
        // adds nothing and ends that branch.
        File[] children = dir == null ? null : dir.listFiles(filter);
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Folders are descended only after the filter accepted them, so a filter that rejects
            // folders keeps the walk inside root.
            if (child.isDirectory()) {
                collect(category, filter, child, out);
            } else if (category == FileCategory.All || resolve(child.getName()) == category) {
                out.add(child);
            }
        }
    }
}
