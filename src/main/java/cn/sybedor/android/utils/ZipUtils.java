/*
 * Reads zip archives with java.util.zip.ZipFile, either listing the entry names or extracting
 * every entry into a folder. Each method opens its own ZipFile and closes it in a finally block,
 * so the archive is released even when reading or writing throws.
 */
package cn.sybedor.android.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipUtils {

    private ZipUtils() {
    }

    /**
     * The names of all entries, folders included, in the archive's order.
     */
    public static ArrayList<String> getEntryNames(File zip) throws IOException {
        ArrayList<String> names = new ArrayList<String>();
        ZipFile zf = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> en = zf.entries();
            while (en.hasMoreElements())
                names.add(en.nextElement().getName());
        } finally {
            zf.close();
        }
        return names;
    }

    /**
     * Extracts every entry under destDir, creating folders as needed.
     */
    public static void unzip(File zip, String destDir) throws IOException {
        ZipFile zf = new ZipFile(zip);
        try {
            // Compared in canonical form so that ".." parts and links are resolved before the
            // check below.
            String destPath = new File(destDir).getCanonicalPath();
            Enumeration<? extends ZipEntry> en = zf.entries();
            while (en.hasMoreElements()) {
                ZipEntry entry = en.nextElement();
                File out = new File(destDir, entry.getName());
                String outPath = out.getCanonicalPath();
                // An entry must resolve to the folder itself or to a path inside it. With destPath
                // /data/x, the name ../y gives /data/y, which throws and stops the whole
                // extraction, leaving earlier entries already written. The separator is appended
                // so that /data/xy does not pass as inside /data/x.
                if (!outPath.equals(destPath) && !outPath.startsWith(destPath + File.separator))
                    throw new IOException("Entry outside destination: " + entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Archives need not list folder entries before their files, so the parent folder
                // is made here as well.
                out.getParentFile().mkdirs();
                InputStream in = zf.getInputStream(entry);
                try {
                    // Opened inside the input's try, so the input is still closed if the output
                    // file can't be created.
                    OutputStream os = new FileOutputStream(out);
                    try {
                        FileUtils.copy(in, os);
                    } finally {
                        os.close();
                    }
                } finally {
                    in.close();
                }
            }
        } finally {
            zf.close();
        }
    }
}
