/*
 * Orders files newest first by last-modified time, with a null file counting as time 0, so
 * ThumbStore can trim from the end of a sorted array.
 */
package cn.sybedor.android.service.impl;

import java.io.File;
import java.util.Comparator;

import org.apache.http.util.LangUtils;

final class FileTimeComparator implements Comparator {
    public int compareByModified(File f1, File f2) {
        int ret = 0;
        if (!LangUtils.equals(f1, f2)) {
            long a = (f1 == null ? 0 : f1.lastModified());
            long b = (f2 == null ? 0 : f2.lastModified());
            // Example: f1 at 100 and f2 at 200 gives 1, so f1 sorts after the newer f2.
            if (a < b) {
                ret = 1;
            } else if (a != b) {
                ret = -1;
            }
        }
        return ret;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByModified((File) o1, (File) o2);
    }
}
