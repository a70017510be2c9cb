/*
 * Keeps a directory of thumbnail files named key_width_height.tmp, an in-memory map from each
 * 40-character key to its file name, a running file count and byte total, and a SQLite table
 * thumbInfo that trimming reads in access_time order. putThumb moves a file in and indexes it, and
 * getThumb builds the index from a directory scan on first use. Indexing a new file posts a record
 * update and a trim to ThumbStoreHandler's looper, or runs them inline when there is no looper or
 * sending fails. A trim removes keys with the oldest access_time first, then the oldest files by
 * modification time, until the totals fall to three quarters of the limits. Synchronized methods
 * guard the map and the totals.
 */
package cn.sybedor.android.service.impl;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.sybedor.android.logging.Logger;
import cn.sybedor.android.utils.ColumnNames;
import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.android.utils.SqliteHelper;
import cn.sybedor.android.utils.TableBuilder2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class ThumbStore {

    private static final Comparator FILE_TIME_COMPARATOR = new FileTimeComparator();

    /** The root. */
    private final File rootDir;
    /**
     * Maps the 40-character key at the start of a thumbnail name to the full file name, so at most
     * one thumbnail per key is indexed.
     */
    private final TreeMap fileNames;

    private final ThumbStoreHandler handler;

    /** The dbFile. */
    private final File dbFile;
    private final SqliteHelper dbHelper;

    /**
     * False until initIndex has scanned the directory; reset clears it so the next getThumb
     * rescans.
     */
    private boolean initialized = false;

    /**
     * Volatile because setLimits is not synchronized; in trim, a value of zero or less turns that
     * limit off.
     */
    private volatile int maxCount;
    private volatile long maxSize;

    private int fileCount;
    private long totalSize;

    ThumbStore(Context context, Looper looper,
            File root, int maxCount, long maxSize) {
        if (root == null)
            throw new NullPointerException("Root of ThumbStore can't be NULL.");
        rootDir = root;
        // Without a looper, every posted task and message runs synchronously on the caller's
        // thread.
        if (looper == null)
            handler = null;
        else
            handler = new ThumbStoreHandler(this, looper);
        this.maxCount = maxCount;
        this.maxSize = maxSize;

        fileNames = new TreeMap();
        // The database sits inside the thumbnail directory, so directory scans must step around
        // it.
        dbFile = new File(root, ".thumb.db");
        dbHelper = new SqliteHelper(context,
                dbFile, 1,
                new TableBuilder2[] {
                    ThumbRecord.BUILDER
                });
    }

    /**
     * Returns the file when it is in the root but is not a usable thumbnail (empty, not a regular
     * file, or a name that fails the pattern), so the caller can delete it. Returns null when the
     * file is missing or outside the root, and also after the file has been indexed or discarded
     * as a duplicate.
     */
    private synchronized File indexFile(File file, boolean initing) {
        if (file == null || !file.exists() ||
                !rootDir.equals(file.getParentFile()))
            return null;
        if (file.length() <= 0 || !file.isFile())
            return file;
        String name = file.getName();
        if (!Pattern.matches("[a-z0-9]{40}_[\\d]+_[\\d]+.tmp", name))
            return file;
        // Dropping the four-character suffix and splitting on underscores gives the key, width and
        // height; key_120_90.tmp gives 120 and 90.
        String[] temp = name.substring(0, name.length() - 4).split("_");
        String oldName = (String) fileNames.put(temp[0], name);
        // The same name is already indexed, so it is not counted twice.
        if (TextUtils.equals(oldName, name))
            return null;
        else if (!TextUtils.isEmpty(oldName)) {
            // 同一个文件存在多份Thumb
            int width = Integer.parseInt(temp[1]);
            int height = Integer.parseInt(temp[2]);
            File oldFile = new File(rootDir, oldName);
            temp = oldName.substring(0, oldName.length() - 4).split("_");
            int w = Integer.parseInt(temp[1]);
            int h = Integer.parseInt(temp[2]);
            // Keeps the larger thumbnail: the old file is dropped only when its width or height is
            // positive and smaller than the new one. Example: old 100x100 and new 200x200 drops
            // the old file; old 0x0 against new 200x200 keeps the old file and deletes the new
            // one.
            if ((w < width && w > 0) || (h < height && h > 0)) {
                totalSize -= oldFile.length();
                fileCount--;
                oldFile.delete();
            } else {
                // Restores the old mapping that the put above overwrote.
                fileNames.put(temp[0], oldName);
                file.delete();
                return null;
            }
        }
        totalSize += file.length();
        fileCount++;
        // During the initial scan, no record updates or trims are posted for each file.
        if (!initing) {
            postRemoveRecord(temp[0]);
            postTrim();
        }

        return null;
    }

    /**
     * Runs the task on the handler's looper, at the head of the queue when atFront is set. It
     * falls back to running the task inline when there is no handler or the post is refused.
     */
    private void postTask(Runnable task, boolean atFront) {
        if (task == null)
            return;

        if (handler == null) {
            task.run();
            return;
        }

        boolean succ;
        if (atFront) {
            succ = handler.postAtFrontOfQueue(task);
        } else {
            succ = handler.post(task);
        }

        if (!succ)
            task.run();
    }

    public void scheduleInit() {
        // Posted at the front so the index is built before queued trims and record updates run.
        postTask(new InitRunnable(this), true);
    }

    /**
     * Sends the key in an MSG_LEVITATION message so that ThumbStoreHandler calls updateRecord; if
     * no message can be sent, the update runs on the calling thread.
     */
    private void postRemoveRecord(String key) {
        boolean succ = false;
        if (handler != null) {
            Message msg = handler.obtainMessage(
                    ThumbStoreHandler.MSG_LEVITATION, key);
            succ = handler.sendMessage(msg);
        }
        if (!succ)
            updateRecord(key);
    }

    /**
     * ThumbStoreHandler drops queued MSG_TRIM messages after each trim, so a burst of puts leads
     * to only a few trims.
     */
    private void postTrim() {
        boolean succ = false;
        if (handler != null) {
            succ = handler.sendEmptyMessage(ThumbStoreHandler.MSG_TRIM);
        }
        if (!succ)
            trim();
    }

    /**
     * Takes effect at the next trim, which reads each limit once into a local.
     */
    public void setLimits(int maxCount, long maxSize) {
        this.maxCount = maxCount;
        this.maxSize = maxSize;
    }

    /**
     * Deletes every entry in the directory except the database file, empties the thumbInfo rows
     * instead of removing the database, then clears the in-memory index.
     */
    public synchronized void clear() {
        File[] files = rootDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!dbFile.equals(file))
                    FileUtils.deleteFile(file);
            }
            if (dbFile.exists()) {
                try {
                    dbHelper.delete("thumbInfo", (String) null, (String[]) null);
                } catch (Exception e) {
                    Logger.d("ThumbStore", "Failed clean Thumb DB.", e);
                }
            }
        }
        reset();
    }
    
    /**
     * Clears memory only; files and database rows stay, and the next getThumb rebuilds the index
     * from the directory.
     */
    public synchronized void reset() {
        initialized = false;
        totalSize = 0;
        fileCount = 0;
        fileNames.clear();
    }

    public synchronized void close() {
        reset();
        try { dbHelper.close(); } catch (Exception e){}
    }

    /**
     * Moves bigThumb into the store as sha1_width_height.tmp and returns the stored file. Returns
     * null for an empty sha1, an unreadable input or a failed move. Negative sizes are clamped to
     * 0.
     */
    public File putThumb(String sha1, int width, int height, File bigThumb) {
        
        if (TextUtils.isEmpty(sha1) || bigThumb == null) return null;
        if (!bigThumb.exists() || !bigThumb.isFile() || !bigThumb.canRead())
            return null;

        width = Math.max(width, 0);
        height = Math.max(height, 0);
        String format = "%s_%d_%d.tmp";

        File smallThumb = new File(rootDir,
                String.format(format, sha1, width, height));
        FileUtils.deleteFile(smallThumb);
        if (!FileUtils.moveFile(bigThumb, smallThumb))
            smallThumb = null;

        if (smallThumb != null) {
            indexFile(smallThumb, false);
            // indexFile deletes the new file when an existing thumbnail for the key is kept, so
            // that kept file is returned instead.
            if (!smallThumb.exists())
                smallThumb = getThumb(sha1, false);
        }

        return smallThumb;
    }

    /**
     * Rebuilds the map and totals from a directory scan, at most once until reset. Files that
     * indexFile hands back, other than the database, are deleted.
     */
    synchronized void initIndex() {
        if (initialized)
            return;
        totalSize = 0;
        fileCount = 0;
        fileNames.clear();
        File[] files = rootDir.listFiles();
        if (files != null) {
            for (File file : files) {
                // indexFile(file) will return f if it is useless.
                // delete it or just skip.
                File f = indexFile(file, true);
                if (f != null && !f.equals(dbFile))
                    FileUtils.deleteFile(f);
            }
        }
        initialized = true;
    }

    /**
     * Does nothing unless an enabled limit is exceeded. Otherwise it trims toward three quarters
     * of each limit, first in database access order and then, if still over, by file age.
     */
    synchronized void trim() {
        final int limitCount = maxCount;
        final long limitSize = maxSize;
        if (!((limitCount > 0 && fileCount > limitCount) ||
                (limitSize > 0 && totalSize > limitSize))) {
            return;
        }
        
        // the limited value we can tolerate.
        int mc = (limitCount > 0 ? limitCount / 4 * 3 : Integer.MAX_VALUE);
        long ms = (limitSize > 0 ? limitSize / 4 * 3 : Long.MAX_VALUE);
        trimWithDb(mc, ms);
        if (fileCount > mc || totalSize > ms)
            trimFiles(mc, ms);
    }

    final void updateRecord(String key) {
        if (TextUtils.isEmpty(key))
            return;
        ThumbRecord.update(dbHelper, key);
    }

    /**
     * Removes the key from the map, deletes its file and lowers the totals, clamped at zero. The
     * row is deleted by sha1 only when deleteRecord is set; trimWithDb passes false and deletes
     * its rows in one batch.
     */
    private void deleteThumb(String key, boolean deleteRecord) {
        String ref = (String) fileNames.remove(key);
        if (TextUtils.isEmpty(ref))
            return;

        File file = new File(rootDir, ref);
        if (file.exists()) {
            fileCount = Math.max(0, fileCount - 1);
            totalSize = Math.max(0, totalSize - file.length());
            FileUtils.deleteFile(file);
        }

        if (deleteRecord && dbFile.exists()) {
            try {
                dbHelper.delete(
                        "thumbInfo",
                        ColumnNames.whereEquals("sha1"), new String[] {
                            key
                        });
            } catch (Exception e) {
            }
        }
    }

    /**
     * Walks thumbInfo rows in ascending access_time and deletes each row's thumbnail until both
     * totals are within the given limits, then deletes the visited rows by _id. A row whose key is
     * not in the map still has its id collected, so stale rows are removed without changing the
     * totals. Errors are logged and end the pass.
     */
    private void trimWithDb(int limitCount, long limitSize) {
        if (!dbFile.exists())
            return;

        Cursor c = null;
        try {
            c = dbHelper.query(
                    "thumbInfo", null, null, null, null, null,
                    "access_time");
            int sha1Col = c.getColumnIndex("sha1");
            int idCol = c.getColumnIndex("_id");
            if (!c.moveToFirst() || sha1Col < 0)
                return;

            ArrayList<Integer> ids = new ArrayList<Integer>();
            while (!c.isAfterLast() &&
                    (fileCount > limitCount || totalSize > limitSize)) {
                deleteThumb(c.getString(sha1Col), false);
                ids.add(Integer.valueOf(c.getInt(idCol)));
                c.moveToNext();
            }
            if (!ids.isEmpty()) {
                // For visited ids 3 and 7 this builds DELETE FROM thumbInfo WHERE _id IN ( 3, 7 );
                // the ids are integers read from the cursor.
                StringBuilder buff = new StringBuilder();
                buff.append("DELETE FROM ").append("thumbInfo")
                        .append(" WHERE ").append("_id").append(" IN ( ");
                boolean firstId = true;
                for (Integer i : ids) {
                    if (!firstId)
                        buff.append(", ");
                    buff.append(i);
                    firstId = false;
                }
                buff.append(" )");
                dbHelper.execSQL(buff.toString());
            }
        } catch (Exception e) {
            Logger.d("ThumbStore", "Exception in trimWithDB()", e);
        } finally {
            try { c.close(); } catch (Exception e) { }
        }
    }

    /**
     * Deletes files from oldest to newest by modification time until the rest fit both limits,
     * then sets the totals from the remaining files.
     */
    private void trimFiles(int limitCount, long limitSize) {
        File[] files = rootDir.listFiles();
        if (files == null) {
            fileCount = 0;
            totalSize = 0;
            return;
        }

        Arrays.sort(files, FILE_TIME_COMPARATOR);

        long size = 0;
        // The sum includes the database file, which also appears in the listing.
        for (File f : files) {
            size += (f == null ? 0 : f.length());
        }
        boolean skipDb = false;
        // index is the number of files kept; each step drops files[index - 1], the oldest file
        // still kept.
        int index = files.length;
        while (index > 0) {
            if (size <= limitSize && index <= limitCount) 
                break;
            index--;
            File f = files[index];
            size -= (f == null ? 0 : f.length());
            // The database file is never deleted, but its size has already been taken out of the
            // running sum.
            if (dbFile.equals(f)) {
                skipDb = true;
            } else {
                f.delete();
                String name = f.getName();
                // The map entry is removed only while it still names this exact file.
                if (name.length() > 40 && name.equals(fileNames.get(name.substring(0, 40))))
                    fileNames.remove(name.substring(0, 40));
            }
        }
        // If the loop never reached the database file, it is still among the kept entries, so its
        // size and slot are removed and the totals count thumbnails only.
        if (!skipDb) {
            size -= dbFile.length();
            index--;
        }
        fileCount = Math.max(0, index);
        totalSize = Math.max(0, size);
    }

    /**
     * Returns the indexed file for sha1 if it still exists and is readable, otherwise null, and
     * leaves the map entry as it is. With loot set, a found file also queues an update of its
     * record.
     */
    public synchronized File getThumb(String sha1, boolean loot) {
        if (!initialized)
            initIndex();
        String ref = (String) fileNames.get(sha1);
        if (TextUtils.isEmpty(ref))
            return null;
        File file = new File(rootDir, ref);
        if (!file.exists() || !file.isFile() || !file.canRead())
            file = null;
        if (file != null && loot) {
            postRemoveRecord(sha1);
        }
        return file;
    }

}
