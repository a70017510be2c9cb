/*
 * Orders folders before files, then by name with String.compareTo, which is case-sensitive, so
 * "Zeta" sorts before "alpha".
 */
package cn.sybedor.android.filebrowser.activity;

import java.io.File;
import java.util.Comparator;

/*package*/ class FileNameComparator implements Comparator<File> {
    final LocalFileBrowserActivity activity;
    /*package*/ FileNameComparator(LocalFileBrowserActivity activity) {
        this.activity = activity;
    }
    public int compareFiles(File arg0, File arg1) {
        // For example, folder "b" against file "a.txt" gives -1, putting the folder first despite
        // its name.
        return (arg1.isDirectory() && !arg0.isDirectory()) ? 1
                : (arg0.isDirectory() && !arg1.isDirectory()) ? -1
                        : arg0.getName().compareTo(arg1.getName());
    }
    @Override
    public int compare(File object1, File object2) {
        return compareFiles(object1, object2);
    }
}
