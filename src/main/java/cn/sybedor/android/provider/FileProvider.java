/*
 * Serves the file catalogue part of a larger content provider: it registers its URI patterns with
 * a shared UriMatcher, maps the resulting match codes to tables in one SQLite database, and
 * handles query, insert, update, delete, bulk insert and batch work for them. It also answers
 * named call() methods (copy, move, delete, mkdir, rebuild) by rewriting entity and folder rows,
 * then recomputing per-folder summary info such as counts, extension lists and preview strings.
 * Writes from the same process can pause between chunks of 200 rows until another component
 * reports idle through the status calls. Change notifications go out on v_file URIs built from
 * folder ids.
 */
package cn.sybedor.android.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import cn.sybedor.android.logging.Logger;
import cn.sybedor.android.service.Config;
import cn.sybedor.android.service.ConfigFactory;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.utils.ColumnNames;
import cn.sybedor.android.utils.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

public class FileProvider extends ProviderDelegate {
    private static final String LOG_TAG = "KssFileProvider";
    private static final boolean LOGV = false;
    private static final boolean LOGD = false;

    private static final String DATABASE = "kssfile.db";
    private static final int BULK_SIZE = 200;
    private static final long IDLE_TIMEOUT = 5 * 1000;
    private static final int MSG_IDLE_TIMEOUT = 1;

    /**
     * Method names accepted by call(); CALL_MAP turns each into the CALL_ID_* constant of the same
     * number, so the two lists must stay in step.
     */
    public static final String CALL_REBUILD_DB = "rebuild";
    public static final String CALL_REFRESH_PATH = "refresh_path";
    public static final String CALL_STATUS_BUSY = "status_busy";
    public static final String CALL_STATUS_IDEL = "status_idle";
    public static final String CALL_COPY = "copy";
    public static final String CALL_MOVE = "move";
    public static final String CALL_DELETE = "delete";
    public static final String CALL_DELETES = "deletes";
    public static final String CALL_MKDIRS = "mkdir";
    public static final String CALL_BUILD_FOLDERINFO = "build_folder";
    /**
     * Raw map from call name to Integer id; call() falls back to the parent's call() when a name
     * has no entry here.
     */
    private static final HashMap CALL_MAP = new HashMap();
    private static final String[] CALL_ARRAY;
    static {
        CALL_MAP.put(CALL_REBUILD_DB, 1);
        CALL_MAP.put(CALL_REFRESH_PATH, 2);
        CALL_MAP.put(CALL_STATUS_BUSY, 3);
        CALL_MAP.put(CALL_STATUS_IDEL, 4);
        CALL_MAP.put(CALL_COPY, 5);
        CALL_MAP.put(CALL_MOVE, 6);
        CALL_MAP.put(CALL_DELETE, 7);
        CALL_MAP.put(CALL_DELETES, 8);
        CALL_MAP.put(CALL_MKDIRS, 9);
        CALL_MAP.put(CALL_BUILD_FOLDERINFO, 10);

        // Snapshot of the call names handed to the parent through getCallMathed(); its order
        // follows HashMap iteration and carries no meaning.
        CALL_ARRAY = new ArrayList<String>(CALL_MAP.keySet()).toArray(
                new String[CALL_MAP.size()]);
    }

    private static final int CALL_ID_REBUILD_DB = 1;
    private static final int CALL_ID_REFRESH_PATH = 2;
    private static final int CALL_ID_STATUS_BUSY = 3;
    private static final int CALL_ID_STATUS_IDEL = 4;
    private static final int CALL_ID_COPY = 5;
    private static final int CALL_ID_MOVE = 6;
    private static final int CALL_ID_DELETE = 7;
    private static final int CALL_ID_DELETES = 8;
    private static final int CALL_ID_MKDIRS = 9;
    private static final int CALL_ID_BUILD_FOLDERINFO = 10;

    /**
     * Built lazily by getSyncBroadcastFilter() and then reused for the life of the process.
     */
    private static IntentFilter FILE_CHNAGE_BROADCAST_FILTER;

    public static final String EXTRA_CALL_DES_DIR = "des_dir";
    public static final String EXTRA_CALL_DES_NAME = "des_name";
    public static final String EXTRA_CALL_FILES = "files";
    /**
     * Local match kinds, independent of the global codes the UriMatcher returns; mMatchMap
     * translates global codes into these before every switch.
     */
    private static final int TASK = 1;
    private static final int TASK_ID = 2;
    private static final int FOLDER = 3;
    private static final int FOLDER_ID = 4;
    private static final int ENTITY = 5;
    private static final int ENTITY_ID = 6;
    private static final int FILE = 7;
    private static final int FILE_ID = 8;
    private static final int PATH = 9;
    private static final int V_FILE_ALL = 10;
    private static final int V_FOLDER = 11;
    private static final int V_FILE = 12;

    /**
     * Global UriMatcher codes for the entry and path patterns, kept so the call() helpers can
     * invoke query, bulkInsert and delete with the code those methods expect.
     */
    private int MATCH_ID_ENTITY;
    private int MATCH_ID_PATH;

    /**
     * Global codes for which the parent routes applyBatch here; set in registerMatch once the
     * codes are known.
     */
    private int[] BATCH_ARRAY;

    /**
     * MIME prefixes such as "vnd.android.cursor.dir/<name>." that getType() completes with a
     * suffix like "file" or "folder".
     */
    private final String mBaseDirType;
    private final String mBaseItemType;

    /**
     * Runs on the DbHandleThread looper; stateIdle() posts and cancels the idle timeout on it.
     */
    private Handler mHandler;
    /**
     * Guards mInIdle and the scheduling of the idle-timeout message so the flag and the pending
     * message change together.
     */
    private final Object mLocker = new Object();
    /**
     * Read by waitForIdle(); starts idle so writers do not wait until a busy status is reported.
     */
    private boolean mInIdle = true;
    /**
     * Serializes every call() so two copy, move or delete operations never interleave their
     * multi-step rewrites.
     */
    private final ReentrantLock mCallLock = new ReentrantLock();

    private DatabaseHelper mOpenHelper;

    /**
     * Id of the last thread that wrote through a checked path; -1 until the first write.
     */
    private long mWriterTid = -1;
    /**
     * Own process id, compared with the Binder caller to tell in-process calls from outside
     * callers.
     */
    private final int mPid = android.os.Process.myPid();

    /**
     * Global match code to local match kind, filled by registerMatch().
     */
    private final SparseIntArray mMatchMap = new SparseIntArray();
    /**
     * Local match kind to the table or join expression used by query, insert, update and delete;
     * the file and path kinds read from the KssFile join rather than a single table.
     */
    private final SparseArray mTableMap = new SparseArray();
    {
        mTableMap.put(TASK, "kss_file_task");
        mTableMap.put(TASK_ID, "kss_file_task");
        mTableMap.put(FOLDER, "folders");
        mTableMap.put(FOLDER_ID, "folders");
        mTableMap.put(ENTITY, "entities");
        mTableMap.put(ENTITY_ID, "entities");
        mTableMap.put(FILE, KssFile.FROM_JOIN);
        mTableMap.put(FILE_ID, KssFile.FROM_JOIN);
        mTableMap.put(PATH, KssFile.FROM_JOIN);
    }

    /**
     * The two MIME prefixes are built once from the provider name, e.g.
     * "vnd.android.cursor.item/<name>." for single rows.
     */
    public FileProvider(KssProvider parent, String name) {
        super(parent, name);
        mBaseDirType = ContentResolver.CURSOR_DIR_BASE_TYPE
                + '/' + name + '.';
        mBaseItemType = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + '/' + name + '.';
    }

    @Override
    protected void shutdown() {
        // The parent shuts down first; the helper is then closed and dropped so a later
        // registerSQLiteOpenHelper() would build a fresh one.
        super.shutdown();

        if (mOpenHelper != null) {
            mOpenHelper.close();
            mOpenHelper = null;
        }
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        // All handler messages for this provider run on the single shared DB thread, not on the
        // caller's thread.
        DbHandleThread bg = DbHandleThread.getInstance();
        mHandler = new FileHandler(this, bg.getLooper());
    }

    /**
     * Takes consecutive codes starting at matchBase, records each in mMatchMap, registers the URI
     * patterns, and returns how many codes it used (12) so the caller can give the next delegate a
     * base after them.
     */
    @Override
    protected int registerMatch(UriMatcher matcher, int matchBase) {
        int curBase = matchBase;

        final int TASK_MATCH = curBase++;
        mMatchMap.put(TASK_MATCH, TASK);
        final int TASK_ID_MATCH = curBase++;
        mMatchMap.put(TASK_ID_MATCH, TASK_ID);
        final int FOLDER_MATCH = curBase++;
        mMatchMap.put(FOLDER_MATCH, FOLDER);
        final int FOLDER_ID_MATCH = curBase++;
        mMatchMap.put(FOLDER_ID_MATCH, FOLDER_ID);
        final int ENTITY_MATCH = curBase++;
        MATCH_ID_ENTITY = ENTITY_MATCH;
        mMatchMap.put(ENTITY_MATCH, ENTITY);
        final int ENTITY_ID_MATCH = curBase++;
        mMatchMap.put(ENTITY_ID_MATCH, ENTITY_ID);
        final int FILE_MATCH = curBase++;
        mMatchMap.put(FILE_MATCH, FILE);
        final int FILE_ID_MATCH = curBase++;
        mMatchMap.put(FILE_ID_MATCH, FILE_ID);
        final int PATH_MATCH = curBase++;
        mMatchMap.put(PATH_MATCH, PATH);
        MATCH_ID_PATH = PATH_MATCH;

        final int V_FILE_MATCH = curBase++;
        mMatchMap.put(V_FILE_MATCH, V_FILE_ALL);
        final int V_FOLDER_MATCH = curBase++;
        mMatchMap.put(V_FOLDER_MATCH, V_FOLDER);
        final int V_FILE_FOLDER_MATCH = curBase++;
        mMatchMap.put(V_FILE_FOLDER_MATCH, V_FILE);

        // Only entry and folder codes accept applyBatch through the parent.
        BATCH_ARRAY = new int[] {
                ENTITY_MATCH, ENTITY_ID_MATCH, FOLDER_MATCH, FOLDER_ID_MATCH
        };

        String authority = mAuthority;
        matcher.addURI(authority, "file_task", TASK_MATCH);
        matcher.addURI(authority, "file_task/#", TASK_ID_MATCH);

        matcher.addURI(authority, "folder", FOLDER_MATCH);
        matcher.addURI(authority, "folder/#", FOLDER_ID_MATCH);

        matcher.addURI(authority, "entry", ENTITY_MATCH);
        matcher.addURI(authority, "entry/#", ENTITY_ID_MATCH);

        matcher.addURI(authority, "file", FILE_MATCH);
        matcher.addURI(authority, "file/#", FILE_ID_MATCH);
        matcher.addURI(authority, "path", PATH_MATCH);// Path: root
        StringBuilder pathBuilder = new StringBuilder("path");
        for (int cur = 0; cur <= 127; cur++) {
            pathBuilder.append("/*");
            matcher.addURI(authority, pathBuilder.toString(), PATH_MATCH);
        }

        matcher.addURI(authority, "v_file", V_FILE_MATCH);
        matcher.addURI(authority, "v_file/#", V_FOLDER_MATCH);
        matcher.addURI(authority, "v_file/#/#", V_FILE_FOLDER_MATCH);

        // E.g. with matchBase 40, codes 40 through 51 are used and 12 is returned.
        return curBase - matchBase;
    }

    /**
     * One DatabaseHelper, created on first use, serves every match code of this delegate, so all
     * its tables live in the one database file.
     */
    @Override
    protected void registerSQLiteOpenHelper(SparseArray helpers) {
        DatabaseHelper helper = mOpenHelper;
        if (helper == null) {
            helper = new DatabaseHelper(mContext, DATABASE, 1, KssFolder.TABLE,
                    KssEntity.ENTITY_TABLE, DBTask.TABLE);

            mOpenHelper = helper;
        }

        int size = mMatchMap.size();
        for (int i = 0; i < size; i++) {
            helpers.put(mMatchMap.keyAt(i), helper);
        }
    }

    /**
     * A busy report cancels any pending timeout and posts a fresh one 5 seconds later, so repeated
     * busy calls keep pushing the timeout forward; an idle report only cancels it. The flag is
     * what waitForIdle() polls.
     */
    final void stateIdle(boolean isIdle) {
        synchronized (mLocker) {
            if (isIdle) {
                mHandler.removeMessages(MSG_IDLE_TIMEOUT);
            } else {
                mHandler.removeMessages(MSG_IDLE_TIMEOUT);
                mHandler.sendMessageDelayed(
                        mHandler.obtainMessage(MSG_IDLE_TIMEOUT), IDLE_TIMEOUT);
            }

            mInIdle = isIdle;
        }
    }

    /**
     * Records the current thread as the writer; when a different thread takes over, an exception
     * is created only so that its stack trace, showing who switched, goes into the debug log.
     * Writing still proceeds.
     */
    private void checkWriter() {
        Thread t = Thread.currentThread();
        long tid = t.getId();

        if (mWriterTid != tid) {
            if (mWriterTid != -1) {
                try {
                    throw new Exception();
                } catch (Exception e) {
                    Logger.d(LOG_TAG, "DB Write thread is changed. " + t, e);
                }
            }

            mWriterTid = tid;
        }
    }

    /**
     * For calls not arriving through Binder, getCallingPid() returns this process's own pid, so
     * direct in-process calls also count as self.
     */
    private boolean isCallingFromSelf() {
        return Binder.getCallingPid() == mPid;
    }

    /**
     * Only in-process callers wait; for them the thread sleeps in 100 ms steps until mInIdle turns
     * true. An interrupt is logged and the loop keeps polling, so this returns only once idle is
     * reported.
     */
    private void waitForIdle() {
        boolean fromSelf = isCallingFromSelf();
        while (fromSelf) {
            boolean tryWait;
            synchronized (mLocker) {
                tryWait = !mInIdle;
            }

            if (!tryWait) {
                break;
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Logger.d(LOG_TAG, "Sleep Thread failed.", e);
                }
            }
        }
    }

    /**
     * Applies the operations in order, each able to read earlier results through the shared
     * results array. A transaction opens only when there is more than one operation.
     */
    @Override
    public ContentProviderResult[] applyBatch(SQLiteDatabase db,
            int uriMatch, ArrayList operations)
            throws OperationApplicationException {

        final int size = operations.size();
        final ContentProviderResult[] results = new ContentProviderResult[size];
        if (size > 1) {
            db.beginTransaction();
        }

        int i = 0;
        try {
            for (; i < size; i++) {
                // Every 200th operation (i = 199, 399, ...) the open transaction is committed and
                // a new one begun after waiting for idle, so with 450 operations the commits cover
                // 0-198, 199-398 and 399-449.
                if ((i + 1) % BULK_SIZE == 0) {
                    db.setTransactionSuccessful();
                    db.endTransaction();

                    // wait until the service is idle before the next chunk
                    waitForIdle();

                    db.beginTransaction();
                }
                ContentProviderOperation operation = (ContentProviderOperation) operations
                        .get(i);
                results[i] = operation.apply(mParent, results, i);
            }
        } catch (SQLException ex) {
            Logger.e(LOG_TAG, "DB applyBatch failed.", ex);
        } finally {
            if (size > 1) {
                // When at least one operation ran, the transaction that is open is marked
                // successful and committed, including the part of the current chunk applied before
                // a failure.
                if (i > 0) {
                    db.setTransactionSuccessful();
                }
                db.endTransaction();
            }
        }

        return results;
    }

    /**
     * Every branch runs under mCallLock. Branches that return directly skip the folder-info step
     * at the end; mkdir and build_folder fall through to it.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result;

        mCallLock.lock();
        try {
            Integer mapItem = (Integer) CALL_MAP.get(method);
            int methodInt = (mapItem == null ? -1 : mapItem);
            switch (methodInt) {
                // Copy and move need a non-empty source in arg plus at least one of destination
                // directory or new name; otherwise null is returned with nothing done.
                case CALL_ID_REBUILD_DB:
                    return rebuildDB();
                case CALL_ID_REFRESH_PATH:
                    if (!TextUtils.isEmpty(arg)) {
                        return refreshPath(arg);
                    }
                    return null;
                case CALL_ID_STATUS_BUSY:
                    stateIdle(false);
                    return null;
                case CALL_ID_STATUS_IDEL:
                    stateIdle(true);
                    return null;
                case CALL_ID_COPY: {
                    String des_dir = extras == null ? null : extras
                            .getString(EXTRA_CALL_DES_DIR);
                    String des_name = extras == null ? null : extras
                            .getString(EXTRA_CALL_DES_NAME);
                    if (!TextUtils.isEmpty(arg)
                            && (!TextUtils.isEmpty(des_dir) || !TextUtils.isEmpty(des_name))) {
                        return copy(arg, des_dir, des_name);
                    }
                    return null;
                }
                case CALL_ID_MOVE: {
                    String des_dir = extras == null ? null : extras
                            .getString(EXTRA_CALL_DES_DIR);
                    String des_name = extras == null ? null : extras
                            .getString(EXTRA_CALL_DES_NAME);

                    if (!TextUtils.isEmpty(arg)
                            && (!TextUtils.isEmpty(des_dir) || !TextUtils.isEmpty(des_name))) {
                        return move(arg, des_dir, des_name);
                    }
                    return null;
                }
                case CALL_ID_DELETE:
                    if (!TextUtils.isEmpty(arg)) {
                        return delete(arg);
                    }
                    return null;
                case CALL_ID_DELETES: {
                    ArrayList<String> list = extras == null ? null : extras
                            .getStringArrayList(EXTRA_CALL_FILES);
                    if (list != null) {
                        return deletes(list);
                    }
                    return null;
                }
                case CALL_ID_MKDIRS: {
                    if (!TextUtils.isEmpty(arg)) {
                        result = mkdirs(arg);
                    } else {
                        result = null;
                    }
                    break;
                }
                case CALL_ID_BUILD_FOLDERINFO:
                    result = null;
                    break;
                default:
                    return super.call(method, arg, extras);
            }

            // After mkdir or build_folder, any paths in the files extra have their folder info
            // recomputed, and the result is replaced by that call's return value.
            ArrayList<String> list = extras == null ? null : extras
                    .getStringArrayList(EXTRA_CALL_FILES);
            if (list != null) {
                result = rebuildFolderInfos(list);
            }

            return result;
        } finally {
            mCallLock.unlock();
        }
    }
    /**
     * Copies catalogue rows only, not files on disk. The source entry is read first; if it is a
     * file, only that row is copied under the new path, otherwise every descendant row is copied
     * with its path rebased. Destination folders are created, new folder paths registered, all
     * rows bulk-inserted as entities, and the destination directory's info recomputed.
     */
    private Bundle copy(String srcPath, String des_dir, String des_name) {
        File srcFile = new File(srcPath);
        String dirPath;
        // Without a destination directory the copy stays beside the source; without a new name it
        // keeps the source name.
        if (TextUtils.isEmpty(des_dir)) {
            dirPath = srcFile.getParent();
        } else {
            dirPath = collatePath(des_dir);
        }

        String name = TextUtils.isEmpty(des_name) ? srcFile.getName()
                : des_name;

        // Normalized source path whose length is the prefix cut from each descendant path, e.g.
        // "/a/b" with destination "/c/b2" turns "/a/b/x.txt" into "/c/b2/x.txt".
        String srcParent = collatePath(srcPath);
        String desPath = new File(dirPath, name).getPath();

        ArrayList<ContentValues> data = new ArrayList<ContentValues>();
        ArrayList<String> folders = new ArrayList<String>();
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            // Reads only the source entry itself; a non-zero type means it is a file and no
            // descendants need copying.
            Uri para = FileRequest.buildUriWithMode(srcPath, 0, 0,
                    FileType.ALL, 3, NotifyMode.NOT_DO);
            cursor = query(db, MATCH_ID_PATH, para, null, null, null, null);
            KssFile parentFile = null;
            boolean isHaveFile = false;
            if (cursor != null && cursor.moveToFirst()) {
                parentFile = new KssFile(cursor);
                isHaveFile = parentFile.getInt("type") != 0;
            }

            if (parentFile != null) {
                // The first row rewritten for the new path always becomes the top of the copied
                // tree.
                parentFile.updateFromPath(mResolver, desPath);
                data.add(parentFile.getAllValues(false, false));
            }

            if (!isHaveFile) {
                // For a folder, depth 1 to 127 fetches all descendants below it.
                para = FileRequest.buildUriWithMode(srcPath, 1, 127,
                        FileType.ALL, 3, NotifyMode.NOT_DO);
                if (cursor != null)
                    cursor.close();
                cursor = query(db, MATCH_ID_PATH, para, null, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    KssFile copyFile = new KssFile(cursor);
                    String newPath = desPath.concat(copyFile.getPath()
                            .substring(srcParent.length()));
                    copyFile.updateFromPath(mResolver, newPath);
                    data.add(copyFile.getAllValues(false, false));
                    // Type 0 rows are folders, whose paths are also registered in the folder table
                    // below.
                    if (copyFile.getInt("type") == 0) {
                        folders.add(copyFile.getPath());
                    }
                    cursor.moveToNext();
                }
            }
            // Ensures the destination directory and its ancestors exist as rows before the copied
            // entries are inserted.
            mkdirs(dirPath);

            KssFolder.addFolders(mResolver, folders);
            bulkInsert(db, MATCH_ID_ENTITY, KssEntity.getEntryUri(),
                    data.toArray(new ContentValues[data.size()]));
            rebuildFolderInfo(dirPath);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }
    /**
     * Makes sure the path and each of its ancestors exist both in the folder table and as folder
     * entities. Existing folder entities are read from the root down and removed from the set, so
     * only missing levels get new rows; e.g. "/a/b" where "/" and "/a" exist creates a row for
     * "/a/b" only.
     */
    private Bundle mkdirs(String path) {
        if (!TextUtils.isEmpty(path)) {
            path = collatePath(path);
            HashSet<String> dirs = getDirs(path);
            KssFolder.addFolders(mResolver, dirs);

            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            // Lists every folder entity from the root to depth 127, used only to learn which paths
            // already have rows.
            Uri para = FileRequest.buildUriWithMode("/", 0, 127,
                    FileType.FOLDER, 3, NotifyMode.NOT_DO);
            Cursor cursor = query(db, MATCH_ID_PATH, para, null, null, null,
                    null);
            int index = cursor.getColumnIndexOrThrow("path");

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                dirs.remove(cursor.getString(index));
                cursor.moveToNext();
            }
            cursor.close();

            if (dirs.size() > 0) {
                ArrayList<ContentValues> data = new ArrayList<ContentValues>(
                        dirs.size());
                // New folders start with all type counts at zero and no previews.
                int[] typeCounts = new int[FileTypes.getInstance()
                        .getTypeCount()];
                Arrays.fill(typeCounts, 0);
                String[] typePreview = new String[typeCounts.length];
                String defaultMode = "1";
                long now = System.currentTimeMillis();
                for (String dir : dirs) {
                    KssFile file = new KssFile(mResolver, dir,
                            0, null, 0L, now, now,
                            defaultMode);
                    file.setTypeCounts(typeCounts, typePreview);
                    // The requested folder itself starts with a child count of 0; each missing
                    // ancestor starts with 1, since it holds at least the next level of the new
                    // chain.
                    if (TextUtils.equals(path, dir)) {
                        file.setFolderInfo(mContext, 0, "", 0, null);
                    } else {
                        file.setFolderInfo(mContext, 1, "", 0, null);
                    }

                    data.add(file.getUncommitedValues(false));
                }
                KssFolder.addFolders(mResolver, dirs);

                bulkInsert(db, MATCH_ID_ENTITY, KssEntity.getEntryUri(),
                        data.toArray(new ContentValues[data.size()]));
            }
        }

        return null;
    }

    /**
     * Moves or renames an entry in the catalogue. Folder rows under the source are rewritten to
     * the new prefix, entities in moved subfolders are pointed at the folder ids for their new
     * paths, and the entry itself gets its new name and, when the parent changes, its new folder
     * id. Folder info for every touched directory is rebuilt at the end.
     */
    private Bundle move(String srcPath, String des_dir, String des_name) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        FolderMap folders = KssFolder.getMap(mResolver);
        final String requestPath = srcPath;
        srcPath = collatePath(srcPath);
        String dirPath;
        if (TextUtils.isEmpty(des_dir)) {
            dirPath = new File(srcPath).getParent();
        } else {
            dirPath = collatePath(des_dir);
        }

        String name = TextUtils.isEmpty(des_name) ? KssEntity
                .getFileName(srcPath) : des_name;

        String desPath = new File(dirPath, name).getPath();
        final File file = new File(srcPath);
        String srcDir = file.getParent();
        Integer srcFolderId = folders.getFolderId(srcDir);
        // A move cannot proceed when the source parent is not a known folder; the RuntimeException
        // leaves the call and releases mCallLock through the finally block.
        if (srcFolderId == null) {
            throw new RuntimeException(
                    "move target's folder_id was not found. path=" + requestPath);
        }

        // Folder ids under the source are collected before moveFolders() changes their parent
        // paths.
        Integer[] ids = folders.getFolderIds(srcPath, 0, 127, null, null);
        moveFolders(db, srcPath, desPath);

        // update the folder table
        mkdirs(dirPath);
        // Cleared after the folder rows change and before the id and path lookups that follow.
        folders.clear();

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        HashSet<String> affectsPath = new HashSet<String>();
        if (ids != null) {
            final String dirToken = srcPath + "/";
            for (Integer folder : ids) {
                String fpath = folders.getFolderPath(folder.intValue());
                // Only folders strictly inside the source qualify; the trailing slash keeps
                // "/a/bc" from matching source "/a/b".
                if (fpath.startsWith(dirToken)) {
                    String newPath = desPath
                            + fpath.substring(srcPath.length());
                    ContentProviderOperation operation = updateFolderId(db,
                            folder, folders.getFolderId(newPath));
                    if (operation != null) {
                        affectsPath.add(newPath);
                        operations.add(operation);
                    }
                }
            }
        }

        Integer dstFolderId = folders.getFolderId(dirPath);
        ContentValues values = new ContentValues();
        if (srcFolderId != dstFolderId && dstFolderId != null) {
            values.put("folder_id", dstFolderId);
        }
        // The entry row is found by its old folder id and old file name, and is renamed even when
        // it stays in the same directory.
        values.put("name", name);
        operations
                .add(ContentProviderOperation
                        .newUpdate(KssEntity.getEntryUri())
                        .withSelection(
                                ColumnNames.and(ColumnNames.where("folder_id"),
                                        ColumnNames.where("name")),
                                new String[] { String.valueOf(srcFolderId),
                                        file.getName() }).withValues(values)
                        .build());

        try {
            applyBatch(db, MATCH_ID_ENTITY, operations);
            // The source folder's listing is notified separately when the entry left it; the batch
            // itself produces no notification for it.
            if (dstFolderId != srcFolderId) {
                mResolver.notifyChange(KssFile.buildVFileUri(
                        Long.valueOf(srcFolderId.intValue()), null), null, false);
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Meet exception.", e);
        }

        // Both the old and new parent directories get their counts and previews recomputed, along
        // with each rebased subfolder.
        affectsPath.add(srcDir);
        affectsPath.add(dirPath);
        rebuildFolderInfos(affectsPath);
        return null;
    }

    /**
     * Subfolder ids are gathered before the entity rows go, since the lookup relies on the folder
     * map still holding them. Folder records are removed and the parent's info rebuilt only when
     * at least one entity row was deleted.
     */
    private Bundle delete(String path) {
        FolderMap folders = KssFolder.getMap(mResolver);
        String[] ids = folders.getSubFolders(path, 0, 127);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Uri para = FileRequest.buildUriWithMode(path, 0, 127, FileType.ALL, 3,
                NotifyMode.NOT_DO);
        int result = delete(db, MATCH_ID_PATH, para, null, null);
        if (result > 0) {
            KssFolder.removeFolders(mResolver, Arrays.asList(ids));
            rebuildFolderInfo(new File(path).getParent());
        }

        return null;
    }

    /**
     * Same as delete() for several paths, but folder ids from all paths are collected first and
     * removed together once at least one row was deleted in total.
     */
    private Bundle deletes(Collection<String> files) {
        FolderMap folders = KssFolder.getMap(mResolver);
        HashSet<String> ids = new HashSet<String>();
        for (String path : files) {
            String[] newIds = folders.getSubFolders(path, 0, 127);
            ids.addAll(Arrays.asList(newIds));
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int totalResult = 0;
        for (String path : files) {
            Uri para = FileRequest.buildUriWithMode(path, 0, 127,
                    FileType.ALL, 3, NotifyMode.NOT_DO);
            int result = delete(db, MATCH_ID_PATH, para, null, null);
            totalResult += result;
            if (result > 0) {
                String parentPath = KssFolder.formatPath(new File(path).getParent(),
                        false);
                // A parent that is itself among the collected folders is being removed, so its
                // info is not rebuilt.
                if (!ids.contains(parentPath)) {
                    rebuildFolderInfo(parentPath);
                }
            }
        }

        if (totalResult > 0) {
            KssFolder.removeFolders(mResolver, ids);
        }

        return null;
    }

    /**
     * Drops the entity, folder and task tables and recreates them through the helper's onCreate()
     * inside one transaction; a failure is logged and rolled back. Afterwards the share tables are
     * rebuilt through the parent provider, the folder map is cleared, every v_file listener is
     * notified, and the service is started with the rebuilt action.
     */
    private Bundle rebuildDB() {
        checkWriter();

        DatabaseHelper helper = mOpenHelper;
        SQLiteDatabase db = helper.getWritableDatabase();
        FolderMap folders = KssFolder.getMap(mResolver);
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS entities");
            db.execSQL("DROP TABLE IF EXISTS folders");
            db.execSQL("DROP TABLE IF EXISTS kss_file_task");

            helper.onCreate(db);

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.e(LOG_TAG, "Rebuild DB failed.", e);
        } finally {
            db.endTransaction();
        }

        KssProvider.callProvider(mResolver, KssProvider.getBaseUri(), "share_user_rebuild", null, null);
        KssProvider.callProvider(mResolver, KssProvider.getBaseUri(), "share_folder_rebuild", null, null);
        SQLiteDatabase.releaseMemory();
        folders.clear();

        mResolver.notifyChange(KssFile.buildVFileUri((Long) null, null), null,
                false);

        Intent broadcast = new Intent(mContext, KscService.class);
        broadcast.setAction("IFileInfoService.REBUILDED");
        mContext.startService(broadcast);
        return null;
    }

    /**
     * Rebuilds each path in turn; a path without a folder entity is skipped by
     * rebuildFolderInfo().
     */
    private Bundle rebuildFolderInfos(Collection<String> paths) {
        for (String path : paths) {
            rebuildFolderInfo(path);
        }

        return null;
    }

    /**
     * Builds an update moving every entity from one folder id to another, or returns null when
     * either id is missing, the new id is not positive, or the ids are equal, so callers add only
     * real changes.
     */
    private static ContentProviderOperation updateFolderId(SQLiteDatabase db,
            Integer originId, Integer newId) {
        final ContentProviderOperation operation;
        if (originId == null || newId == null || newId <= 0
                || originId.equals(newId)) {
            operation = null;
        } else {
            ContentValues values = new ContentValues();
            values.put("folder_id", newId);
            operation = ContentProviderOperation
                    .newUpdate(KssEntity.getEntryUri())
                    .withSelection(ColumnNames.where("folder_id"),
                            new String[] { String.valueOf(originId) })
                    .withValue("folder_id", newId).build();
        }

        return operation;
    }

    /**
     * Rewrites the parent path of the source folder and all folders below it by replacing the
     * source prefix. The range "parent >= src/ AND parent < src0" selects every descendant because
     * "0" is the character right after "/"; the exact-match clause with the single bound argument
     * adds the source itself. E.g. source "/a/b", destination "/c": "/a/b/x" becomes "/c" ||
     * substr("/a/b/x", 5) = "/c/x".
     */
    private static void moveFolders(SQLiteDatabase db, String srcPath,
            String desPath) {
        String[] selectionArgs = { srcPath };
        // paths are placed inside quoted SQL literals, so quotes must be doubled
        String quotedSrc = srcPath.replace("'", "''");
        String orgSql = ColumnNames.or(ColumnNames.format(
                "( %s >= '%s' ) AND ( %s < '%s' )", new String[] {
                        "parent", quotedSrc + "/",
                        "parent", quotedSrc + "0", }),
                ColumnNames.where("parent"));
        // OR IGNORE skips rows whose new value would break a table constraint, leaving them
        // unchanged instead of failing the whole statement.
        String sql = "UPDATE OR IGNORE folders SET "
                + "parent" + "='" + desPath.replace("'", "''")
                + "'||substr(" + "parent" + ","
                + (srcPath.length() + 1) + ") WHERE " + orgSql;
        SQLiteStatement stmt;
        stmt = db.compileStatement(sql);

        if (selectionArgs != null) {
            int count = selectionArgs.length;
            for (int i = 0; i < count; i++) {
                stmt.bindString(i + 1, selectionArgs[i]);
            }
        }

        try {
            stmt.execute();
        } catch (SQLiteDatabaseCorruptException e) {
            throw e;
        } finally {
            stmt.close();
        }
    }

    /**
     * Looks up the folder entity at exactly this path and rebuilds its info; nothing happens when
     * the path has no row.
     */
    private void rebuildFolderInfo(String path) {
        Uri para = FileRequest.buildUriWithMode(path, 0, 0, FileType.FOLDER,
                3, NotifyMode.NOT_DO);
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            cursor = query(db, MATCH_ID_PATH, para, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                KssFile file = new KssFile(cursor);
                rebuildFolderInfo(file);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Recomputes a folder's summary from its direct children, newest first: the child count, the
     * number of files, the set of file extensions, a preview list of up to the configured count of
     * "name=sha1" pairs joined by "/", and per-type counts and previews. Non-folders return at
     * once. The results are committed through the resolver.
     */
    private void rebuildFolderInfo(KssFile folder) {
        if (folder.getInt("type") != 0) {
            return;
        }

        String path = folder.getPath();
        // Depth 1 to 1 limits the scan to direct children.
        Uri para = FileRequest.buildUriWithMode(path, 1, 1, FileType.ALL, 3,
                NotifyMode.NOT_DO);
        Cursor cursor = null;
        try {
            FileTypes fileTypes = FileTypes.getInstance();
            int typeCount = fileTypes.getTypeCount();
            int[] typeSizeLimit = fileTypes.getSizeLimits();
            HashSet<String> extensions = new HashSet<String>();
            int[] typeCounts = new int[typeCount];
            String[] typePreview = new String[typeCounts.length];
            int count;
            int size = 0;
            int entryType, previewLimit;
            long fileSize;
            int[] typeIds;
            String filePath, sha1, entryPath, extension;

            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            cursor = query(db, MATCH_ID_PATH, para, null, null, null,
                    "modify_time DESC");
            String previewList = null;
            // The child count includes subfolders, while size below counts only files.
            count = cursor.getCount();
            int typeIndex = cursor.getColumnIndexOrThrow("type");
            int entryPathIndex = cursor.getColumnIndexOrThrow("path");
            int sha1Index = cursor.getColumnIndexOrThrow("sha1");
            int sizeIndex = cursor.getColumnIndexOrThrow("size");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                entryType = cursor.getInt(typeIndex);
                if (entryType != 0) {
                    filePath = cursor.getString(entryPathIndex);
                    sha1 = cursor.getString(sha1Index);
                    entryPath = KssFile.getFileName(filePath);
                    extension = KssFile.extractExtension(filePath, false);
                    previewLimit = ConfigFactory.getConfig(mContext).getPreviewCount();

                    // With a preview limit of 2 and files a, b, c in that order, the list becomes
                    // "a=s1/b=s2" and c only raises size.
                    if (previewLimit > size) {
                        previewList = size == 0 ? entryPath + "=" + sha1
                                : previewList + "/" + entryPath + "=" + sha1;
                    }
                    size++;

                    fileSize = cursor.getLong(sizeIndex);
                    // Files without an extension count toward size and the preview list but toward
                    // no type.
                    if (!TextUtils.isEmpty(extension)) {
                        extensions.add(extension);
                        typeIds = fileTypes
                                .getIdsByExtension(extension);
                        for (int typePos : typeIds) {
                            // A file counts toward a type only when its size reaches that type's
                            // minimum; a type's preview stops growing at the limit while its count
                            // keeps rising.
                            if (typeSizeLimit[typePos] <= fileSize) {
                                if (typeCounts[typePos] < previewLimit) {
                                    if (typeCounts[typePos] == 0) {
                                        typePreview[typePos] = "";
                                    } else {
                                        typePreview[typePos] += "/";
                                    }
                                    typePreview[typePos] += entryPath + "="
                                            + sha1;
                                }

                                typeCounts[typePos]++;
                            }
                        }
                    }
                }

                cursor.moveToNext();
            }

            folder.setTypeCounts(typeCounts, typePreview);
            folder.setFolderInfo(mContext, count,
                    KssFile.joinExtensions(extensions), size, previewList);
            folder.commitChange(mResolver);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Accepts only a URI string that the parent's matcher resolves to a path URI; anything else is
     * logged and ignored.
     */
    private Bundle refreshPath(String uriString) {
        Uri uri = null;
        if (!TextUtils.isEmpty(uriString)) {
            uri = Uri.parse(uriString);
        }

        if (uri != null
                && mMatchMap.get(((KssProvider) mParent).uriMatcher
                        .match(uri)) == PATH) {
            checkNeedRefresh(new FileRequest(uri));
        } else {
            Logger.d(LOG_TAG, "Bad argument to call refreshPath(). arg="
                    + uriString);
        }

        return null;
    }

    /**
     * A missing refresh mode is taken as AUTO; only NOT_DO suppresses the refresh, and every other
     * mode starts the service with the request URI.
     */
    private void checkNeedRefresh(FileRequest request) {
        NotifyMode refreshMode = request.refreshMode;
        if (refreshMode == null) {
            refreshMode = NotifyMode.AUTO;
        }

        if (NotifyMode.NOT_DO.equals(refreshMode)) {
            return;
        }

        Context context = mContext;
        Intent refresh = new Intent(context, KscService.class);
        refresh.setAction("IFileInfoService.REFRESH");
        refresh.setData(request.uri);
        context.startService(refresh);
    }

    /**
     * Prepends "/" and lets File normalize the result, e.g. "a/b/" becomes "/a/b" and "/a" stays
     * "/a"; null stays null.
     */
    public static String collatePath(String path) {
        return path == null ? null : new File("/" + path).getPath();
    }

    /**
     * The filter matches the configured DB_SYNC action with either the single-row or the directory
     * MIME type for files.
     */
    public static IntentFilter getSyncBroadcastFilter(Context context) {
        if (FILE_CHNAGE_BROADCAST_FILTER == null) {
            Config config = ConfigFactory.getConfig(context);
            FILE_CHNAGE_BROADCAST_FILTER = new IntentFilter(
                    config.getAction("DB_SYNC"));
            try {
                FILE_CHNAGE_BROADCAST_FILTER.addDataType(ContentResolver.CURSOR_ITEM_BASE_TYPE
                        + '/' + KssProvider.getAuthority() + ".file");
                FILE_CHNAGE_BROADCAST_FILTER.addDataType(ContentResolver.CURSOR_DIR_BASE_TYPE
                        + '/' + KssProvider.getAuthority() + ".file");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                Logger.e(LOG_TAG, "Unscheduled Exception", e);
            }
        }

        return FILE_CHNAGE_BROADCAST_FILTER;
    }

    /**
     * Returns the path and every ancestor up to the root, e.g. "/a/b" gives "/a/b", "/a" and "/".
     */
    private static HashSet<String> getDirs(String path) {
        HashSet<String> dirs = new HashSet<String>();
        File file = new File(path);
        dirs.add(file.getPath());

        while (file.getParent() != null) {
            file = file.getParentFile();
            dirs.add(file.getPath());
        }

        return dirs;
    }

    @Override
    protected String[] getCallMathed() {
        return CALL_ARRAY;
    }

    @Override
    protected int[] getMatchForApplyBatch() {
        return BATCH_ARRAY;
    }

    /**
     * Only entity and folder URIs take the bulk-insert path.
     */
    @Override
    protected boolean isSupportBulkInsert(int uriMatch) {
        uriMatch = mMatchMap.get(uriMatch);

        switch (uriMatch) {
            case ENTITY:
            case FOLDER:
                return true;
        }

        return false;
    }

    @Override
    public int bulkInsert(SQLiteDatabase db, int uriMatch, Uri uri,
            ContentValues[] values) {
        // Global code to local kind; any other kind returns 0 with no notification.
        uriMatch = mMatchMap.get(uriMatch);

        int result = 0;
        Uri notifyUri = null;
        switch (uriMatch) {
            case ENTITY: {
                checkWriter();
                HashSet<Long> notifyFoldeIds = new HashSet<Long>();

                result = bulkInsertEntity(db, values, notifyFoldeIds);

                if (result > 0) {
                    // A single notification goes to one folder's listing when every inserted row
                    // shares that folder, otherwise to the listing for all folders.
                    if (notifyFoldeIds.size() == 1) {
                        notifyUri = KssFile.buildVFileUri(notifyFoldeIds.iterator().next(), null);
                    } else {
                        notifyUri = KssFile.buildVFileUri((Long) null, null);
                    }
                }
                break;
            }
            case FOLDER: {
                checkWriter();

                // Each slot holds the new folder row id for that input, or -1 when its insert
                // failed, so paths and ids line up by index for the folder map.
                int[] folderIds = new int[values.length];
                Arrays.fill(folderIds, -1);
                result = bulkInsertFolder(db, values, folderIds);
                if (result > 0) {
                    String[] paths = new String[values.length];
                    for (int i = 0; i < paths.length; i++) {
                        try {
                            paths[i] = values[i].getAsString("parent");
                        } catch (Throwable e) {
                        }
                    }
                    KssFolder.getMap(mResolver).putFolders(paths, folderIds);
                }
                break;
            }
        }

        if (result > 0 && notifyUri != null)
            mResolver.notifyChange(notifyUri, null);
        return result;
    }

    /**
     * Inserts or replaces entity rows in chunks of 200, committing and waiting for idle between
     * chunks; each row must carry folder_id, which is gathered for the caller's notification.
     * Returns how many rows were written, or 0 when an SQLException ends the loop.
     */
    private int bulkInsertEntity(SQLiteDatabase db, ContentValues[] values,
            HashSet<Long> folderIds) {
        waitForIdle();
        db.beginTransaction();
        int result;
        try {
            DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(
                    db, "entities");
            result = 0;
            for (int i = 0; i < values.length; i++) {
                // commit every chunk and wait for the service to be idle
                if ((i + 1) % BULK_SIZE == 0) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    waitForIdle();
                    db.beginTransaction();
                }
                ContentValues value = values[i];
                // replace() writes with INSERT OR REPLACE, so a row clashing with a unique key
                // takes the old row's place instead of failing.
                if (helper.replace(value) > 0) {
                    folderIds.add(value.getAsLong("folder_id").longValue());
                    result++;
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.e(LOG_TAG, "Insert DB failed.", e);
            return 0;
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Inserts folder rows in chunks of 200 like bulkInsertEntity(), but a failing row is logged
     * and skipped, leaving its id at -1, so one bad row does not stop the rest.
     */
    private int bulkInsertFolder(SQLiteDatabase db, ContentValues[] values,
            int[] folderIds) {
        waitForIdle();
        db.beginTransaction();
        int result;
        try {
            DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(
                    db, "folders");
            result = 0;
            for (int i = 0; i < values.length; i++) {
                // commit every chunk and wait for the service to be idle
                if ((i + 1) % BULK_SIZE == 0) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    waitForIdle();
                    db.beginTransaction();
                }
                ContentValues value = values[i];
                try {
                    long id = helper.insert(value);
                    if (id > 0) {
                        folderIds[i] = (int) id;
                        result++;
                    }
                } catch (Throwable e) {
                    Logger.d(LOG_TAG, "Meet exception when insert folder", e);
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.e(LOG_TAG, "Insert DB failed.", e);
            return 0;
        } finally {
            db.endTransaction();
        }

        return result;
    }

    @Override
    public Uri insert(SQLiteDatabase db, int uriMatch, Uri url,
            ContentValues values) {
        // Only in-process callers may insert, except folder rows, which any caller may add; other
        // callers get null and nothing is written.
        Uri result = null;
        uriMatch = mMatchMap.get(uriMatch);
        boolean isByProvider = isCallingFromSelf() || uriMatch == FOLDER;
        if (!isByProvider)
            return result;
        String table = (String) mTableMap.get(uriMatch);
        long id;

        switch (uriMatch) {
            case TASK:
            case FOLDER:
            case ENTITY:
                id = ColumnNames.insert(db, table, null, values, 4);
                result = id > 0 ? ContentUris.withAppendedId(url, id) : null;
                // For an entity the notification goes to its folder's v_file URI carrying the new
                // row id rather than to the insert URL.
                if (uriMatch == ENTITY) {
                    checkWriter();
                    url = KssFile.buildVFileUri(
                            values.getAsLong("folder_id"), id);
                }
                // A new folder row is also registered in the folder map under its parent path,
                // keyed by the returned id.
                if (uriMatch == FOLDER) {
                    checkWriter();
                    KssFolder.getMap(mResolver).putFolder(
                            values.getAsString("parent"),
                            (int) id);
                }
                break;
            case FILE_ID:
            case FOLDER_ID:
            case ENTITY_ID:
            case TASK_ID:
            case FILE:
            case PATH:
            case V_FILE_ALL:
            case V_FOLDER:
            case V_FILE:
                throw new IllegalArgumentException("URI not support insert: "
                        + url);
            default:
                throw new IllegalArgumentException("Unknown URI: " + url);
        }

        if (id > 0 && url != null) {
            mResolver.notifyChange(url, null, false);
        }
        return result;
    }

    /**
     * Translates the global code, picks the table or join, narrows id URIs to their row, and runs
     * the query. Path URIs are turned into a FileRequest that supplies projection, selection,
     * arguments and limit, may attach a notification URI, and may start a background refresh.
     */
    @Override
    public Cursor query(SQLiteDatabase db, int uriMatch, Uri uri,
            String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        uriMatch = mMatchMap.get(uriMatch);

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String table = (String) mTableMap.get(uriMatch);
        if (table != null) {
            qb.setTables(table);
        }

        switch (uriMatch) {
            case TASK_ID:
            case ENTITY_ID:
                selection = ColumnNames.and("_id=" + ContentUris.parseId(uri),
                        selection);
                break;
            // Folder ids live in the fid column, not _id.
            case FOLDER_ID:
                selection = ColumnNames.and("fid=" + ContentUris.parseId(uri),
                        selection);
                break;
            case PATH: {
                FileRequest request = new FileRequest(uri);
                request.setQuery(mResolver, projection, selection,
                        selectionArgs, false);

                Cursor resultCursor = qb.query(db, request.getProjection(),
                        request.getSelection(), request.getSelectionArgs(),
                        null, null, sortOrder, request.getLimitString());
                // Reads as (outside caller and mode other than NOT_DO) or mode FORCE, so
                // in-process queries get a notification URI only when forced.
                if (!isCallingFromSelf()
                        && request.notifyByUriMode != NotifyMode.NOT_DO
                        || request.notifyByUriMode == NotifyMode.FORCE) {
                    Uri notifyUri = request.getResultUri(mResolver,
                            resultCursor);
                    resultCursor.setNotificationUri(mResolver, notifyUri);
                }
                checkNeedRefresh(request);

                return resultCursor;
            }
            // The file join needs its projection mapped to the join's columns before querying.
            case FILE:
                projection = KssFile.resolveProjection(projection);
                break;

            case TASK:
            case ENTITY:
            case FOLDER:
                break;
            case FILE_ID:
                selection = ColumnNames.and("_id=" + ContentUris.parseId(uri),
                        selection);
                projection = KssFile.resolveProjection(projection);
                break;

            case V_FILE_ALL:
            case V_FILE:
            case V_FOLDER:
                throw new IllegalArgumentException("URI not support insert: "
                        + uri);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        Cursor c = qb.query(db, projection, selection, selectionArgs, null,
                null, sortOrder);
        return c;
    }

    /**
     * Updates are refused for outside callers, returning 0. Task and entity id URIs add an _id
     * condition and fall through to the shared update.
     */
    @Override
    public int update(SQLiteDatabase db, int uriMatch, Uri uri,
            ContentValues values, String whereClause, String[] whereArgs) {
        if (!isCallingFromSelf()) {
            return 0;
        }

        final int matchId = uriMatch;
        uriMatch = mMatchMap.get(uriMatch);

        int count = 0;
        String table = (String) mTableMap.get(uriMatch);
        switch (uriMatch) {
            case TASK_ID:
            case ENTITY_ID:
                whereClause = ColumnNames.and("_id="
                        + ContentUris.parseId(uri), whereClause);
            case TASK:
            case ENTITY:
                count = db.update(table, values, whereClause, whereArgs);

                // For entity changes the notification goes to the folder's v_file URI; when the
                // values carry no folder_id, the row's current folder id is read back by its id.
                if (uriMatch == ENTITY_ID || uriMatch == ENTITY) {
                    checkWriter();
                    Long folderId = values.getAsLong("folder_id");
                    if (folderId == null && uriMatch == ENTITY_ID) {
                        long entryId = ContentUris.parseId(uri);
                        Cursor query = null;
                        try {
                            query = query(db, matchId, uri, null, "_id="
                                    + entryId, null, null);
                            if (query != null && query.moveToFirst()) {
                                folderId = query
                                        .getLong(query
                                                .getColumnIndex("folder_id"));
                            }
                        } finally {
                            if (query != null) {
                                query.close();
                            }
                        }
                    }

                    uri = KssFile.buildVFileUri(folderId, null);
                }
                break;
            case FOLDER_ID: {
                checkWriter();
                long id = ContentUris.parseId(uri);
                // Folder ids of 3 or less are never updated; the call returns 0 and sends no
                // notification.
                if (id <= 3L) {
                    count = 0;
                    break;
                }

                whereClause = ColumnNames.and("fid=" + id, whereClause);
                count = db.update(table, values, whereClause, whereArgs);

                String path = values.getAsString("parent");
                // A changed parent path is mirrored into the folder map so path lookups stay in
                // step with the table.
                if (count > 0 && path != null) {
                    KssFolder.getMap(mResolver).updateFolder((int) id, path);
                }
                break;
            }

            case FOLDER:
            case FILE_ID:
            case FILE:
            case PATH:
            case V_FILE_ALL:
            case V_FOLDER:
            case V_FILE:
                throw new IllegalArgumentException("URI not support update: "
                        + uri);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        if (count > 0 && uri != null) {
            mResolver.notifyChange(uri, null, false);
        }

        return count;
    }

    /**
     * Path URIs are single items only when both depth bounds are zero, since the OR of the two is
     * zero only then; any deeper request is a directory type.
     */
    @Override
    public String getType(Uri uri, int uriMatch) {
        uriMatch = mMatchMap.get(uriMatch);

        String type;
        switch (uriMatch) {
            case FILE:
            case V_FILE_ALL:
            case V_FOLDER:
                type = mBaseDirType + "file";
                break;
            case FILE_ID:
            case V_FILE:
                type = mBaseItemType + "file";
                break;
            case ENTITY:
                type = mBaseDirType + "entry";
                break;
            case ENTITY_ID:
                type = mBaseItemType + "entry";
                break;
            case FOLDER:
                type = mBaseDirType + "folder";
                break;
            case FOLDER_ID:
                type = mBaseItemType + "folder";
                break;
            case TASK:
                type = mBaseDirType + "file_task";
                break;
            case TASK_ID:
                type = mBaseItemType + "file_task";
                break;
            case PATH: {
                FileRequest request = new FileRequest(uri);
                int depth = request.depthFrom | request.depthTo;
                type = depth == 0 ? mBaseItemType + "file"
                        : mBaseDirType + "file";
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return type;
    }

    /**
     * Deletes are refused for outside callers, returning 0. Task and entity id URIs add an _id
     * condition before falling through to their table-wide cases.
     */
    @Override
    public int delete(SQLiteDatabase db, int uriMatch, Uri uri,
            String where, String[] whereArgs) {
        if (!isCallingFromSelf()) {
            return 0;
        }

        final int matchId = uriMatch;
        uriMatch = mMatchMap.get(uriMatch);
        String table = (String) mTableMap.get(uriMatch);
        int count;
        switch (uriMatch) {
            case TASK_ID:
                where = ColumnNames.and("_id=" + ContentUris.parseId(uri),
                        where);
            case TASK:
                count = db.delete(table, where, whereArgs);
                break;
            case FOLDER_ID: {
                checkWriter();
                long id = ContentUris.parseId(uri);
                // Folder ids of 3 or less are never deleted, matching the rule in update().
                if (id <= 3L) {
                    count = 0;
                    break;
                }

                where = ColumnNames.and("fid=" + id, where);
                count = db.delete(table, where, whereArgs);
                if (count > 0) {
                    KssFolder.getMap(mResolver).removeFolder((int) id);
                }
                break;
            }
            // File and entity deletes both remove rows from the entities table.
            case ENTITY_ID:
            case FILE_ID:
                where = ColumnNames.and("_id=" + ContentUris.parseId(uri),
                        where);
            case ENTITY:
            case FILE: {
                checkWriter();

                Uri notifyUri = uri;
                HashSet<Long> ids = new HashSet<Long>();
                // The matching rows' folder ids are read before deleting so the notification can
                // target one folder; with no where clause they are not read and all folders are
                // notified.
                if (where != null) {
                    Cursor cursor = query(db, matchId, notifyUri, null, where,
                            whereArgs, null);
                    try {
                        if (cursor != null) {
                            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
                                    .moveToNext()) {
                                ids.add(cursor.getLong(cursor
                                        .getColumnIndex("folder_id")));
                            }
                        }
                    } finally {
                        if (null != cursor) {
                            cursor.close();
                        }
                    }
                }

                if (ids.size() == 1) {
                    notifyUri = KssFile.buildVFileUri(ids.iterator().next(),
                            null);
                } else {
                    notifyUri = KssFile.buildVFileUri((Long) null, null);
                }

                count = db.delete("entities", where, whereArgs);
                uri = notifyUri;
                break;
            }
            // The path request builds the selection over entities itself and supplies the URI to
            // notify afterwards.
            case PATH: {
                checkWriter();

                FileRequest request = new FileRequest(uri);
                request.setQuery(mResolver, null, where, whereArgs, true);
                count = db.delete("entities", request.getSelection(),
                        request.getSelectionArgs());
                uri = request.getResultUri(mResolver, null);
                break;
            }
            case FOLDER:
            case V_FILE_ALL:
            case V_FOLDER:
            case V_FILE:
                throw new IllegalArgumentException("URI not support insert: "
                        + uri);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        if (count > 0 && uri != null) {
            mResolver.notifyChange(uri, null, false);
        }

        return count;
    }
}
