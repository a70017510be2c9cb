package cn.sybedor.android.utils;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;

/**
 * A main-thread Handler of a screen, and the lookup of the storage roots that screen can browse.
 */
public class FlingRunnable extends Handler {

    final Object owner;

    public FlingRunnable(Object owner) {
        super(Looper.getMainLooper());
        this.owner = owner;
    }

    /**
     * The primary external storage followed by every other readable volume under /storage.
     */
    public static File[] getSdcardRoots() {
        ArrayList<File> roots = new ArrayList<File>();
        File primary = Environment.getExternalStorageDirectory();
        if (primary != null && primary.isDirectory())
            roots.add(primary);
        File[] volumes = new File("/storage").listFiles();
        if (volumes != null) {
            for (File v : volumes) {
                if (v.isDirectory() && v.canRead() && !"emulated".equals(v.getName())
                        && !"self".equals(v.getName()) && !v.equals(primary))
                    roots.add(v);
            }
        }
        return roots.toArray(new File[roots.size()]);
    }
}
