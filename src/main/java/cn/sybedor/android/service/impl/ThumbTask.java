/*
 * Serves one thumbnail request for an account's remote file on an executor thread and reports the
 * outcome through an ICallback. run first asks the service for an existing thumbnail. Failing
 * that, it needs an unexpired FileApi for the current account, reads the file's size and sha1 from
 * the content provider, and then either asks the server for a thumbnail or downloads the whole
 * file. The branches end with removeTask, notifyDone and onTaskDone in that order, so the key is
 * freed before callbacks run and the running slot is released last. Tasks merged in by
 * ThumbTaskHandler share the result.
 */
package cn.sybedor.android.service.impl;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import cn.sybedor.android.logging.Logger;
import cn.sybedor.android.provider.FileRequest;
import cn.sybedor.android.provider.FileType;
import cn.sybedor.android.provider.KssFile;
import cn.sybedor.android.provider.NotifyMode;
import cn.sybedor.android.sdk.api.FileApi;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.ServiceException;
import cn.sybedor.android.service.ServiceStateException;
import cn.sybedor.android.service.aidl.FileStoreInfo;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.Result;
import cn.sybedor.android.storage.TempFiles;
import cn.sybedor.android.utils.FileDigest;
import cn.sybedor.android.utils.FileUtils;

import java.io.File;
import java.util.LinkedList;

final class ThumbTask implements Runnable {

    final ThumbTaskHandler taskHandler;
    private final KscService service;

    final String account;
    final String remotePath;
    private final String sha1;
    private final int width, height;
    private final ICallback callback;
    private final Bundle extras;
    private final int networkType;

    /**
     * Later requests for the same key that this task absorbed; each one gets this task's result.
     */
    private LinkedList mergedTasks;

    public ThumbTask(ThumbTaskHandler taskHandler,
            KscService service,
            String account,
            String remotePath, String sha1,
            int width, int height, Bundle extras,
            ICallback callback, int networkType) {
        this.taskHandler = taskHandler;
        this.service = service;
        this.account = account;
        this.remotePath = remotePath;
        this.sha1 = sha1;
        this.width = width;
        this.height = height;
        this.callback = callback;
        this.extras = extras;
        this.networkType = networkType;
    }

    /**
     * Copies a local copy whose content hash matches, or else the downloaded remote file, into a
     * temp file, then moves it over the account's save path. A path is reported only when that
     * move succeeds; any exception is logged and reported as the error.
     */
    private void downloadFile(FileApi api, String sha1) {

        TempFiles op = TempFiles.obtain(service, true, "thumb_temp");
        File temp = op.create();

        Exception err = null;
        String path= null;
        try {
            KscLocalFileService fileService = (KscLocalFileService)
                    service.getSubService("local_file");

            File file = new File(fileService.getSavePath(account, remotePath));

            FileStoreInfo info = new FileStoreInfo();
            info.setSha1(sha1);
            info.setRemotePath(remotePath);
            fileService.applyInfo(account, info);
            String store = info.getLocalPath();
            File src = null;
            // The local file is used only when its computed SHA-1 matches sha1, compared without
            // regard to case.
            if (!TextUtils.isEmpty(store) && checkSha1(store, sha1)) {
                src = new File(store);
            }
            if (src != null) {
                FileUtils.copyFile(src, temp);
            } else {
                int ntype = getNetworkType();
                // Passes whether the merged network type is 2 or more; an invalid network aborts
                // with ServiceStateException before any download starts.
                boolean valid = taskHandler.service.checkNetwork(ntype >= 2);
                if (!valid) {
                    throw new ServiceStateException();
                }

                api.download(KssFile.makeRequestPath(
                        service.getContentResolver(), remotePath), -1, temp, false, null);
            }

            // The old file at the save path is removed first so the move can replace it.
            file.delete();

            if (FileUtils.moveFile(temp, file))
                path = file.getAbsolutePath();
        } catch (Exception e) {
            Logger.e("ThumbTaskHandler",
                    "Exception on download()", e);
            err = e;
        } finally {
            op.release(temp);
        }

        taskHandler.removeTask(this);

        notifyDone(path, err);
        taskHandler.onTaskDone();
    }

    /**
     * Asks the server for a width-by-height thumbnail in a temp file, in external or internal temp
     * storage as inExternal says. It then hands the file to the thumb service, which returns the
     * stored file or null.
     */
    private void fetchThumb(FileApi api, boolean inExternal, String sha1,
            int width, int height) {
        TempFiles op = TempFiles.obtain(
                service, inExternal, "thumb_temp");
        File out = op.create();

        Exception err = null;
        String path= null;
        try {
            api.getThumbnail(KssFile.makeRequestPath(
                    service.getContentResolver(), remotePath), out.getAbsolutePath(), width, height,
                    null);
            File file = taskHandler.service.getThumbFile(
                    sha1, width, height, out, inExternal);
            if (file != null)
                path = file.getAbsolutePath();
        } catch (Exception e) {
            Logger.e("ThumbTaskHandler",
                    "Exception on getThumb()", e);
            err = e;
        } finally {
            op.release(out);
        }

        taskHandler.removeTask(this);

        notifyDone(path, err);
        taskHandler.onTaskDone();
    }

    /**
     * Returns false when no hash can be computed.
     */
    private boolean checkSha1(String store, String sha1) {
        String temp = FileDigest.computeSha1(
                new File(store));
        if (TextUtils.isEmpty(temp))
            return false;
        return temp.equalsIgnoreCase(sha1);
    }

    /**
     * Absorbs other only if it asks for nothing larger: a positive width or height here caps the
     * other task. Example: this 200x200 accepts 100x100 but refuses 300x100, and a width of 0 here
     * puts no cap on width.
     */
    final boolean mergeFrom(ThumbTask other) {
        if ((this.width > 0 && other.width > this.width) ||
                (this.height > 0 && other.height > this.height))
            return false;

        if (mergedTasks == null) {
            mergedTasks = new LinkedList();
        }
        return mergedTasks.add(other);
    }

    /**
     * With merged tasks, returns the largest requested width, or the service default if all are 0
     * or less; a lone task returns its own width unchanged.
     */
    public int getWidth() {
        if (mergedTasks == null) {
            return width;
        } else {
            int ret = width;
            for (Object object : mergedTasks) {
                ThumbTask task = (ThumbTask) object;
                ret = Math.max(task.width, ret);
            }
            if (ret <= 0) {
                ret = taskHandler.service.getDefThumbWidth();
            }
            return ret;
        }
    }

    public int getHeight() {
        if (mergedTasks == null) {
            return height;
        } else {
            int ret = height;
            for (Object object : mergedTasks) {
                ThumbTask task = (ThumbTask) object;
                ret = Math.max(task.height, ret);
            }
            if (ret <= 0) {
                ret = taskHandler.service.getDefThumbHeight();
            }
            return ret;
        }
    }

    /**
     * The smallest network type among this task and the merged ones, never below 0; the loop stops
     * once it reaches 0 or less. Example: 2 merged with 3 and 1 gives 1.
     */
    public int getNetworkType() {
        if (mergedTasks == null || networkType <= 0) {
            return Math.max(0, networkType);
        } else {
            int ret = networkType;
            for (Object object : mergedTasks) {
                ThumbTask task = (ThumbTask) object;
                ret = Math.min(ret, task.networkType);
                if (ret <= 0)
                    break;
            }
            return Math.max(0, ret);
        }
    }

    /**
     * Builds a Result holding the error and the request fields and sends it, then does the same
     * for each merged task with the same path and error.
     */
    void notifyDone (String path, Throwable err) {
        if (callback == null)
            return;

        Result result = new Result();
        result.setError(err);
        Bundle bundle = result.getBundle();
        bundle.putString("IKscService.ACCOUNT", account);
        bundle.putString("IFileInfoService.PATH", path);
        bundle.putString("IThumbService.REMOTE", remotePath);
        bundle.putString("IThumbService.SHA1", sha1);
        bundle.putBundle("IThumbService.BUNDLE", extras);
        bundle.putInt("IThumbService.WIDTH", getWidth());
        bundle.putInt("IThumbService.HEIGHT", getHeight());

        // ATTENTION, callback error
        try {
            // An exception from the callback is only logged, so the merged tasks are still
            // notified.
            callback.done(result);
        } catch (Exception e) {
            Logger.d("ThumbTaskHandler", "Exception on ThumbTask#callback(String)", e);
        }

        if (mergedTasks != null) {
            for (Object object : mergedTasks) {
                ThumbTask task = (ThumbTask) object;
                task.notifyDone(path, err);
            }
        }
    }

    @Override
    public void run() {
        String path;

        // find processed thumb for same remote file. 
        path = taskHandler.service.findThumbPath(account, remotePath, sha1,
                width, height, false);
        if (!TextUtils.isEmpty(path)) {
            taskHandler.removeTask(this);
            notifyDone(path, null);
            taskHandler.onTaskDone();
            return;
        }

        KscAccountService accountService = (KscAccountService)
                service.getSubService("account");

        FileApi api = accountService.getUnexpiredApi(account);
        // Fails with ServiceException when there is no usable API or the account is no longer the
        // current one.
        if (api == null || !TextUtils.equals(account, accountService.getCurrentAccount())) {
            taskHandler.removeTask(this);
            notifyDone(null, new ServiceException());
            taskHandler.onTaskDone();
            return;
        }

        String fileSha = sha1;
        // Stays -1 when the provider has no row for the path or the query fails, which later
        // selects the branch that reports no result.
        long fileSize = -1;
        ContentResolver resolver = service.getContentResolver();
        Uri uri = FileRequest.buildUriWithExt(
                remotePath, 0, 0,
                FileType.FILE, -1, null,
                NotifyMode.NOT_DO, false);

        Cursor c = null;
        try {
            c = resolver.query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                KssFile file = new KssFile(c);
                fileSize = file.getLong("size");
                // The provider's sha1 replaces the requested one for the fetch or download.
                fileSha = file.getString("sha1");
            }
        } catch (Exception e) {
            Logger.d("ThumbTaskHandler",
                    "Exception in ThumbTask#run()", e);
        } finally {
            try { c.close(); } catch (Exception e) {}
        }

        boolean mouted = TextUtils.equals(Environment.getExternalStorageState(),
                Environment.MEDIA_MOUNTED);
        // Merged sizes, so a single request covers each absorbed task.
        int fixWidth = getWidth();
        int fixHeight = getHeight();

        // small files on mounted storage are downloaded whole
        boolean canFetch = !mouted
                || (fileSize >= 131072L
                && (fixWidth > 0 || fixHeight > 0));
        // Without mounted external storage, the thumbnail is always fetched, into internal temp
        // storage. With it, fetching needs at least 131072 bytes and a positive width or height.
        // Example: a 50000-byte file on mounted storage is downloaded whole, while a 200000-byte
        // one with width 160 is fetched.
        if (canFetch) {
            fetchThumb(api, mouted, fileSha, fixWidth, fixHeight);
        } else if (fileSize >= 0) {
            downloadFile(api, fileSha);
        } else {
            // has deleted ? skip
            taskHandler.removeTask(this);
            notifyDone(null, null);
            taskHandler.onTaskDone();
        }
    }

}
