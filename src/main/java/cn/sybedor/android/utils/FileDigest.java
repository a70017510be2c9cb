/*
 * Reads a file in 8 KB blocks through a SHA-1 digest and formats the 20-byte result as hex;
 * computeSha1 turns read failures into null.
 */
package cn.sybedor.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileDigest {

    private FileDigest() {
    }

    /**
     * The file's SHA-1 as 40 lower-case hex digits; a folder or unreadable file throws.
     */
    public static String sha1(File file) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so callers deal with IOException only.
            throw new IOException(e);
        }
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                md.update(buf, 0, n);
        } finally {
            in.close();
        }
        StringBuilder sb = new StringBuilder(40);
        for (byte b : md.digest())
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /**
     * Like sha1, but null when the file can't be read.
     */
    public static String computeSha1(File file) {
        try {
            return sha1(file);
        } catch (IOException e) {
            return null;
        }
    }
}
