/*
 * A store is obtained for one named folder, creates uniquely named empty files there, and deletes
 * them again on release.
 */
package cn.sybedor.android.storage;

import android.content.Context;

import cn.sybedor.android.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Temporary files in one folder of the app's storage, external or internal.
 */
public class TempFiles {
    private final File mDir;

    private TempFiles(File dir) {
        mDir = dir;
    }

    /** The folder dir of external storage, or of internal storage when external isn't there. */
    public static TempFiles obtain(Context context, boolean external, String dir) {
        // Null when external storage is missing or the folder can't be made; the internal fallback
        // isn't made here, which is why create calls mkdirs.
        File root = FileUtils.getStorageDir(context, dir, external);
        if (root == null) {
            root = new File(context.getCacheDir(), dir);
        }
        return new TempFiles(root);
    }

    public File create() {
        mDir.mkdirs();
        try {
            // Names start with "tmp" and, with a null suffix, end in ".tmp".
            return File.createTempFile("tmp", null, mDir);
        } catch (IOException e) {
            throw new IllegalStateException("Can't create a file in " + mDir, e);
        }
    }

    public void release(File file) {
        if (file != null) {
            FileUtils.deleteFile(file);
        }
    }
}
