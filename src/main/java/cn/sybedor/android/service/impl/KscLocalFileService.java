/*
 * Keeps per-account local file stores under one root directory and serves them over the
 * ILocalFileService binder interface. The constructor fixes the root. onCreate builds a StoreInfo
 * for each account reported by the account sub-service and subscribes to mount, account and file
 * events. onReceiveEvent decodes those events through EVENT_MAP into creating, cleaning, releasing
 * or moving account data. mStoreInfos, keyed by account name, is the shared state: most public
 * operations look up the account's StoreInfo there and either throw or do nothing when it is
 * absent. Cleaning requested through clean() runs on a lazily started background thread via
 * postTask.
 */
package cn.sybedor.android.service.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseIntArray;

import cn.sybedor.android.logging.Logger;
import cn.sybedor.android.service.ConfigFactory;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.SubService;
import cn.sybedor.android.service.aidl.FileStoreInfo;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.ILocalFileService;
import cn.sybedor.android.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class KscLocalFileService extends ILocalFileService.Stub implements
        SubService {
    
    private static final String LOG_TAG = "KscLocalFileService";
    
    private static final int EVENT_ID_MOUNTED_STATE_CHANGED = 0;
    private static final int EVENT_ID_ACCOUNT_CLEAN_DATA = 2;
    private static final int EVENT_ID_ACCOUNT_LOGINED = 3;
    private static final int EVENT_ID_ACCOUNT_LOGOUT = 4;
    private static final int EVENT_ID_ACCOUNT_DELETE = 5;
    private static final int EVENT_ID_FILE_MOVE = 7;
    /**
     * Keyed by String.hashCode() of the event action, so onReceiveEvent can switch on an int
     * value.
     */
    private static final SparseIntArray EVENT_MAP = new SparseIntArray();
    static {
        EVENT_MAP.put("KscService.MOUNT_STATE".hashCode(),
                EVENT_ID_MOUNTED_STATE_CHANGED);
        EVENT_MAP.put("IAccountService.CLEAN_DATA".hashCode(),
                EVENT_ID_ACCOUNT_CLEAN_DATA);
        EVENT_MAP.put("IAccountService.LOGINED".hashCode(),
                EVENT_ID_ACCOUNT_LOGINED);
        EVENT_MAP.put("IAccountService.LOGOUT".hashCode(),
                EVENT_ID_ACCOUNT_LOGOUT);
        EVENT_MAP.put("IAccountService.DELETE".hashCode(),
                EVENT_ID_ACCOUNT_DELETE);
        EVENT_MAP.put("IFileInfoService.MOVE".hashCode(),
                EVENT_ID_FILE_MOVE);
    }
    
    private Handler mHandler;
    private final KscService mService;
    private final File mStorePath;
    /**
     * Maps an account name to its StoreInfo; an entry exists only for accounts initialised through
     * initInfo, and removeInfos or cleanStore drop it.
     */
    private final HashMap mStoreInfos;
    
    /**
     * Resolves the store root from the configured local file root, or from FileUtils' default root
     * when the configured value is empty. When that path does not lie under the external storage
     * directory, the external storage directory itself is created or checked. If that fails or it
     * is not writable, the default root is used; otherwise the path outside external storage is
     * kept.
     */
    public KscLocalFileService(KscService service) {
        mService = service;
        String path = ConfigFactory.getConfig(mService).getLocalFileRoot();
        if (TextUtils.isEmpty(path)) {
            Logger.d(LOG_TAG,
                    "Store path from Appliction is empty, reset to default.");
            path = FileUtils.getStoreRoot(mService, false).getAbsolutePath();
        }
        File dir = Environment.getExternalStorageDirectory();
        String top = dir.getAbsolutePath();
        if (!FileUtils.isSubPath(top, path)) {
            Logger
                    .d(LOG_TAG,
                            "Appliction defined store path is not in System External Storage.");
            Logger.d(LOG_TAG, "Appliction defined store path: " + path);
            if (!createRoot(dir) || !dir.canWrite()) {
                Logger
                        .d(LOG_TAG,
                                "Appliction defined store path can't be write, reset to default.");
                path = FileUtils.getStoreRoot(mService, false).getAbsolutePath();
            }
        }
        mStorePath = new File(path);
        mStoreInfos = new HashMap();
    }
    
    /**
     * Returns true without touching StoreInfo when the account is empty or its directory does not
     * exist. Otherwise it delegates to StoreInfo.clean and throws if the account has no StoreInfo,
     * which is why the delete event initialises one first.
     */
    final boolean cleanData(String account, boolean onlyNotExist) {
        boolean reval = true;
        if (!TextUtils.isEmpty(account)) {
            File dir = getStoreDir(account);
            if (dir.exists()) {
                StoreInfo storeInfo = getStoreInfos(account);
                if (storeInfo != null) {
                    reval = storeInfo.clean(onlyNotExist);
                } else
                    throw new RuntimeException("Account:" + account
                            + " is not login.");
            }
        }
        return reval;
    }
    
    /**
     * Releases every StoreInfo and then empties the map, unlike resetStore, which keeps the
     * entries.
     */
    private void cleanStore() {
        resetStore();
        mStoreInfos.clear();
    }
    
    /**
     * Compares canonical paths, so '..' segments and symbolic links are resolved before the check.
     * Appending the separator stops prefix matches between siblings: with base /sdcard/store,
     * /sdcard/store2/a fails because it does not start with /sdcard/store/. Equal paths count as
     * within; a path that cannot be canonicalised counts as outside.
     */
    private static boolean isWithin(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath)
                    || targetPath.startsWith(basePath.endsWith(File.separator)
                            ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Gives true when the path already exists as a directory or mkdirs creates it; an existing
     * plain file gives false.
     */
    private boolean createRoot(File target) {
        boolean reval;
        if (target.exists())
            reval = target.isDirectory();
        else
            reval = target.mkdirs();
        return reval;
    }
    
    /**
     * Names the account sub-service, which initStoreInfo casts and queries for account names.
     */
    public static String[] getDepends() {
        return new String[] {
            "account"
        };
    }
    private StoreInfo getStoreInfos(String account) {
        return (StoreInfo)mStoreInfos.get(account);
    }
    
    /**
     * Creates the StoreInfo the first time an account is seen and calls init on every call,
     * including repeated logins of an existing entry; empty names are ignored.
     */
    private void initInfo(String account) {
        if (!TextUtils.isEmpty(account)) {
            StoreInfo storeInfo = (StoreInfo)mStoreInfos.get(account);
            if (storeInfo == null) {
                storeInfo = new StoreInfo(this, account);
                mStoreInfos.put(account, storeInfo);
            }
            storeInfo.init();
        }
    }
    
    /**
     * An unusable root (missing, not a directory or not writable) only releases the current
     * StoreInfos and leaves them in the map. With a usable root and no accounts, all state is
     * cleared; otherwise each listed account is initialised. Accounts already in the map but no
     * longer listed are left as they are.
     */
    private void initStoreInfo() {
        if (!mStorePath.exists() 
                || !mStorePath.isDirectory()
                || !mStorePath.canWrite()) {
            resetStore();
        } else {
            KscAccountService aService = (KscAccountService)mService.getSubService("account");
            String[] accounts = aService.getAccountNames();
            if (accounts == null || accounts.length <= 0)
                cleanStore();
            else {
                for (String account : accounts) {
                    initInfo(account);
                }
            }
        }
    }
    
    /**
     * Both paths are resolved relative to the account's directory under the store root.
     */
    private void onMoved(String account, String path, String newPath) {
        if (!TextUtils.isEmpty(account)
                && !TextUtils.isEmpty(path)
                && !TextUtils.isEmpty(newPath)) {
            File userRoot = getStoreDir(account);
            File src = new File(userRoot, path);
            File dest = new File(userRoot, newPath);
            // Rejects the move when the account directory escapes the store root or either path
            // escapes the account directory, e.g. newPath '../other/x'; nothing on disk or in
            // StoreInfo changes then.
            if (!isWithin(mStorePath, userRoot)
                    || !isWithin(userRoot, src)
                    || !isWithin(userRoot, dest)) {
                Logger.d(LOG_TAG, "Move path is outside of the account store: "
                        + path + " -> " + newPath);
                return;
            }
            // A missing source or a failed move is not fatal: StoreInfo is told about the move in
            // either case.
            if (src.exists()) {
                try {
                    FileUtils.move(src, dest);
                } catch (Exception e) {
                    Logger.d(LOG_TAG, "Meet exception in LocalFileService.onMoved()", e);
                }
            }
            StoreInfo storeInfo = getStoreInfos(account);
            if (storeInfo != null) {
                storeInfo.onMoved(path, newPath);
            }
        }
    }
    
    /**
     * Releases and forgets the account's StoreInfo; unknown accounts are ignored.
     */
    private void removeInfos(String account) {
        StoreInfo si = (StoreInfo)mStoreInfos.remove(account);
        if (si != null) 
            si.release();
    }
    
    private  void resetStore() {
        for (Object value: mStoreInfos.values()) {
            StoreInfo v = (StoreInfo)value;
            if (v == null)
                continue;
            
            v.release();
        }
    }
    
    Context getContext() {
        return mService;
    }
    
    File getStoreDir(String account) {
        return new File(mStorePath, account);
    }
    
    /**
     * Starts one HandlerThread on first use; the method is synchronized so concurrent callers
     * cannot start two. postAtFrontOfQueue makes the newest task run before any still queued.
     */
    synchronized void postTask(Runnable task) {
        if (mHandler == null) {
            HandlerThread t = new HandlerThread("Service - LocalFile");
            t.start();
            mHandler = new Handler(t.getLooper());
        }
        mHandler.postAtFrontOfQueue(task);
    }
    
    /**
     * Silently ignores an empty account, null info or an account without a StoreInfo.
     */
    void applyInfo(String account, FileStoreInfo info) {
        if (!TextUtils.isEmpty(account) && info != null) {
            StoreInfo storeInfo = getStoreInfos(account);
            if (storeInfo != null)
                storeInfo.apply(info);
        }
    }
    
    /**
     * Throws RuntimeException when the account has no StoreInfo, i.e. it was never initialised or
     * has logged out; addNode, getLinks and removeLink follow the same rule.
     */
    public void addLink(String account, String reletedPath, String linkPath) {
        StoreInfo storeInfo = getStoreInfos(account);
        if (storeInfo != null)
            storeInfo.addLink(reletedPath, linkPath);
        else
            throw new RuntimeException("Account:" + account
                    + " is not login.");
    }

    public void addNode(String account, String reletedPath, String newNodePath) {
        StoreInfo storeInfo = getStoreInfos(account);
        if (storeInfo != null)
            storeInfo.addNode(reletedPath, newNodePath);
        else
            throw new RuntimeException("Account:" + account
                    + " is not login.");
    }

    @Override
    public void clean(String account, boolean onlyNotExist, ICallback callback) {
        // Returns at once; the clean runs later on the background thread, and CleanDataTask
        // receives the callback.
        postTask(new CleanDataTask(this, account, onlyNotExist, callback));
    }

    @Override
    public FileStoreInfo getInfo(String account, String path) {
        // If the account has no StoreInfo, the returned object carries only the requested path.
        FileStoreInfo info = new FileStoreInfo();
        info.setPath(path);
        updateInfoWithCallback(account, info, null);
        return info;
    }

    public Map getLinks(String account) {
        Map reval;
        StoreInfo storeInfo = getStoreInfos(account);
        if (storeInfo != null)
            reval = storeInfo.getLinks();
        else
            throw new RuntimeException("Account:" + account
                    + " is not login.");
        return reval;
    }

    /**
     * Returns null for an empty account, for an account name that resolves outside the store root,
     * or for a path that resolves outside the account directory. An empty path or '/' yields the
     * account directory itself. Otherwise it yields the absolute, not canonical, path under that
     * directory, e.g. root/alice/docs/a.txt for account alice and path docs/a.txt.
     */
    @Override
    public String getSavePath(String account, String path) {
        String reval = null;
        if (!TextUtils.isEmpty(account)) {
            File dir = getStoreDir(account);
            if (!isWithin(mStorePath, dir))
                return null;
            if (!TextUtils.isEmpty(path) &&
                    !path.equals("/")) {
                File target = new File(dir, path);
                if (isWithin(dir, target))
                    reval = target.getAbsolutePath();
            } else
                reval = dir.getAbsolutePath();
        }
        return reval;
    }

    @Override
    public long needKeepService() {
        return 0;
    }

    @Override
    public void onCreate() {
        // State is built before the listeners are registered, so the first delivered event finds
        // StoreInfos already in place.
        initStoreInfo();
        mService.registerEventListener("KscService.MOUNT_STATE", this);
        mService.registerEventListener("IAccountService.LOGINED", this);
        mService.registerEventListener("IAccountService.LOGOUT", this);
        mService.registerEventListener("IAccountService.DELETE", this);
        mService.registerEventListener("IAccountService.CLEAN_DATA", this);
        // COPY and DELETE file events are absent from EVENT_MAP, so onReceiveEvent handles them
        // like a mount change and rescans the store.
        mService.registerEventListener("IFileInfoService.COPY", this);
        mService.registerEventListener("IFileInfoService.MOVE", this);
        mService.registerEventListener("IFileInfoService.DELETE", this);
    }

    @Override
    public synchronized void onDestroy() {
        if (mHandler != null) {
            // Quitting the looper ends the background thread; mHandler is kept, so tasks posted
            // afterwards are not run.
            Looper looper = mHandler.getLooper();
            if (looper != null) 
                looper.quit();
        }
        mService.unregisterEventListener("KscService.MOUNT_STATE", this);
        mService.unregisterEventListener("IAccountService.LOGINED", this);
        mService.unregisterEventListener("IAccountService.LOGOUT", this);
        mService.unregisterEventListener("IAccountService.DELETE", this);
        mService.unregisterEventListener("IAccountService.CLEAN_DATA", this);
        mService.unregisterEventListener("IFileInfoService.COPY", this);
        mService.unregisterEventListener("IFileInfoService.MOVE", this);
        mService.unregisterEventListener("IFileInfoService.DELETE", this);
    }

    @Override
    public void onEventSent(Intent event) {
    }

    @Override
    public void onReceiveAction(Intent action) {
    }

    @Override
    public void onReceiveEvent(SubService host, Intent event) {
        String eventAction = event.getAction();
        if (host == null || TextUtils.isEmpty(eventAction))
            return;
        
        String account = event.getStringExtra("IKscService.ACCOUNT");
        // Actions missing from EVENT_MAP map to 0, the mount state event
        switch(EVENT_MAP.get(eventAction.hashCode())) {
        case EVENT_ID_MOUNTED_STATE_CHANGED:
            initStoreInfo();
            break;
        case EVENT_ID_ACCOUNT_CLEAN_DATA:
            // Acts only when the event asks for the store to be cleaned; the account must then
            // have a StoreInfo if its directory exists.
            if (event.getBooleanExtra("ILocalFileService.CLEAN_STORE", false)){
                cleanData(account, event.getBooleanExtra("ILocalFileService.ONLY_NOT_EXIST", false));
            }
            break;
        case EVENT_ID_ACCOUNT_DELETE:
            // initInfo first guarantees a StoreInfo, so cleanData does not throw for an account
            // that was not logged in; then all files are cleaned and the entry is released.
            initInfo(account);
            cleanData(account, false);
            removeInfos(account);
            break;
        case EVENT_ID_ACCOUNT_LOGINED:
            initInfo(account);
            break;
        case EVENT_ID_ACCOUNT_LOGOUT:
            // Logout releases the StoreInfo but leaves the account's files on disk.
            removeInfos(account);
            break;
        case EVENT_ID_FILE_MOVE:
            onMoved(account,
                    event.getStringExtra("IFileInfoService.PATH"),
                    event.getStringExtra("IFileInfoService.NEW_PATH"));
            break;
        }
    }

    @Override
    public void onStart() {
    }

    public void removeLink(String account, String linkPath) {
        StoreInfo storeInfo = getStoreInfos(account);
        if (storeInfo != null)
            storeInfo.removeLink(linkPath);
        else
            throw new RuntimeException("Account:" + account
                    + " is not login.");
    }

    @Override
    public void updateInfo(String account, FileStoreInfo info) {
        updateInfoWithCallback(account, info, null);
    }

    /**
     * Does nothing for an empty account, null info or an account without a StoreInfo; otherwise
     * StoreInfo fills info in. updateInfo and getInfo pass a null callback.
     */
    @Override
    public void updateInfoWithCallback(String account, FileStoreInfo info,
            ICallback callback) {
        if (!TextUtils.isEmpty(account)
                && info != null) {
            StoreInfo storeInfo = getStoreInfos(account);
            if (storeInfo != null) {
                storeInfo.updateInfo(info, callback);
            }
        }
    }
}
