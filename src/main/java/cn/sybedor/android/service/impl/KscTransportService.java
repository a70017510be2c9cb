/*
 * Runs a queue of upload and download tasks stored as rows in the transfer content provider,
 * ordered by an integer level, and exposes it through the ITransportService binder interface. Each
 * request builds row values with putValuesWithId, which also reads the file kind and size. checkDb
 * then merges it into an unfinished row with the same local path, remote path and type, or it is
 * bulk-inserted. Levels are grouped into blocks of 1,000,000 per category, kept in order by
 * nextLevel, getRealTarget and the provider's update_level call. Every public mutation ends with
 * mHandler.triggerNext(), so onCreate must run first to create the TransWorker on its own
 * HandlerThread.
 */
package cn.sybedor.android.service.impl;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.text.TextUtils;

import cn.sybedor.android.provider.FileRequest;
import cn.sybedor.android.provider.FileType;
import cn.sybedor.android.provider.KssFile;
import cn.sybedor.android.provider.KssProvider;
import cn.sybedor.android.provider.NotifyMode;
import cn.sybedor.android.provider.TransItem;
import cn.sybedor.android.provider.TransProvider;
import cn.sybedor.android.service.Config;
import cn.sybedor.android.service.ConfigFactory;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.SubService;
import cn.sybedor.android.service.aidl.ITransportService;
import cn.sybedor.android.utils.NetworkUtils;
import cn.sybedor.android.utils.PrefsUtils;
import cn.sybedor.android.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class KscTransportService extends ITransportService.Stub implements
        SubService {
	
	private static final String THREAD_NAME = "TransHandler";
	
	/**
	 * Supplies the configured action strings for both broadcasts and is loaded once from the
	 * owning service.
	 */
	private Config mConfig;
	
	private final KscService mService;
	private final ContentResolver mResolver;
	
	/**
	 * Background worker that consumes waiting rows; it is null until onCreate runs.
	 */
	private TransWorker mHandler;

    public KscTransportService(KscService app) {
    	mService = app;
        
        mResolver = app.getContentResolver();
        
        mConfig = ConfigFactory.getConfig(app);
    }
    
    /**
     * Deletes every row matched by the filters that TransItem.getSql builds, then sends operation
     * code 1002 whatever the delete count, and returns that count.
     */
    private int bulkDelete(int id, String account, int[] cat, int type, 
            int[] states) {
        String sql = TransItem.getSql(id, account, cat, type, states);
        int result = mResolver.delete(TransProvider.getContentUri(), sql, null);
        sendOperationBroadcast(1002, 
                id, account, cat, type, states);
        return result;
    }
    
    /**
     * Writes the network mode to the net_type column of all matched rows (wifi only, or any
     * network) and sends operation code 1003.
     */
    private int bulkUpdateOnlyWifi(int id, String account, int[] cat, int type, 
            int[] states, boolean wifi) {
        String sql = TransItem.getSql(id, account, cat, type, states);
        ContentValues values = new ContentValues();
        values.put("net_type", wifi ? TransItem.NET_WIFI 
                : TransItem.NET_ALL);
        int result = mResolver.update(
                TransProvider.getContentUri(), values, sql, null);
        sendOperationBroadcast(1003, 
                id, account, cat, type, states);
        return result;
    }
    
    private int bulkUpdateState(int id, String account, int[] cat, int type, 
            int[] states, int dstState) {
        String sql = TransItem.getSql(id, account, cat, type, states);
        ContentValues values = new ContentValues();
        values.put("state", dstState);
        int result = mResolver.update(
                TransProvider.getContentUri(), values, sql, null);
        // Only the paused and waiting targets send a broadcast (1001 and 1000); any other target
        // state updates rows silently.
        switch(dstState) {
        case TransItem.STATE_PAUSED:
            sendOperationBroadcast(1001, 
                    id, account, cat, type, states);
            break;
        case TransItem.STATE_WAITING:
            sendOperationBroadcast(1000, 
                    id, account, cat, type, states);
            break;
        }
        return result;
    }
    
    /**
     * Merges the values into an unfinished row (any state other than success) with the same local
     * path, remote path and type. It returns that row's _id, or -1 when no row matched and the
     * caller must insert.
     */
    private int checkDb(ContentValues values) {
    	ContentValues cv = new ContentValues(values);
    	Uri uri = TransProvider.getContentUri();
    	String selection = "local=? and " 
    			+ "remote=? and " + "type=? and " 
    			+ "state" + "<>?";
    	String[] selectArgs = new String[] {
    			cv.getAsString("local"), cv.getAsString("remote"),
    			cv.getAsString("type"), String.valueOf(TransItem.STATE_SUCCESS)
        };
    	/** 不参与更新的字段 */
    	cv.remove("cur_size");
    	cv.remove("total_size");
    	cv.remove("file_type");
    	cv.remove("sha1");
    	cv.remove("state");
    	
    	// When more than one row matches, all of them are updated but only the id of the first row
    	// the query returns is reported.
    	int count = mResolver.update(uri, cv, selection, selectArgs);
        if (count > 0) {
        	Cursor c = null;
            try {
            	c = mResolver.query(uri, null, selection, selectArgs, null);
                if (c.moveToFirst())
                    return c.getInt(c.getColumnIndex("_id"));
            } finally {
                if (null != c)
                    c.close();
            }
        }
        return -1;
    }
    
    /**
     * Category 1, the one openDown uses, defaults to any network; every other category defaults to
     * Wi-Fi only until the user sets a preference.
     */
    private boolean defaultOnlyWifi(int cat) {
        switch (cat) {
        case 1:
            return false;
        default:
            return true;
        }
    }

    private String getCurrentAccount() {
        // Reads the account from the "account" sub service, which getDepends declares as a
        // dependency.
        KscAccountService aService = (KscAccountService) mService.getSubService("account");
        return aService.getCurrentAccount();
    }
    
    /**
     * Waiting rows in ascending level order, handed to the TransWorker as its initial queue.
     */
    private Cursor getCursor() {
    	return mResolver.query(TransProvider.getContentUri(),
        		null, "state" + "=?", 
        		new String[] { String.valueOf(TransItem.STATE_WAITING) }, "level");
    }
    
    /**
     * Names of the sub services this one relies on: the account service cast in getCurrentAccount,
     * and the local file store.
     */
    public static String[] getDepends() {
    	return new String[] { "account", "local_file" };
    }

    /**
     * Decides whether the task is a single file and how large it is. For upload it reads the local
     * path: a folder or a missing path gives isFile false and size 0. For download it reads the
     * remote metadata row, where type 1 means a file; with no row it keeps isFile true and size 0.
     */
    private FileInfo getFileInfo(boolean isUp, String local, String remote) {
        boolean isFile = true;
        long totalSize = 0;
        if (isUp) {
            File localFile = new File(local);
            isFile = localFile.isFile();
            totalSize = isFile ? localFile.length() : 0;
        } else {
            // The query uses NotifyMode.NOT_DO, so looking up the size does not also trigger a
            // refresh.
            Uri remoteUri = FileRequest.buildUriWithExt(remote, 0, 
                    0, FileType.ALL, -1, null, NotifyMode.NOT_DO, false);
            Cursor c = null;
            try {
                c = mResolver.query(remoteUri, null, null, null, null);
                if (c.moveToFirst()) {
                    KssFile kFile = new KssFile(c);
                    isFile = (kFile.getInt("type") == 1);
                    totalSize = kFile.getLong("size");
                }
            } finally {
                if (null != c)
                    c.close();
            }
        }
        FileInfo fInfo = new FileInfo();
        fInfo.isFile = isFile;
        fInfo.size = totalSize;
        return fInfo;
    }

    /**
     *  获取 [start, end) 范围内最后level
     */
    private int getMaxLevel(int start, int end) {
        Cursor cur = null;
        try {
            cur = mResolver.query(TransProvider.getContentUri(), 
                    new String[] {"max(" + "level" + ") as m"}, 
                    ("level" + ">=" + start + " and " + "level" + "<" + end), 
                    null, null);
            if (cur.moveToFirst()) {
                int maxCat = cur.getInt(cur.getColumnIndex("m"));
                // An empty range makes max() return null, which getInt reads as 0, so the method
                // falls back to start. Example: no rows in [1, 1000001) gives 1, and nextLevel
                // then returns 2.
                if (maxCat > 0)
                    return maxCat;
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return start;
    }
    
    /**
     * Clamps a requested level to a valid slot. A negative target (as from setTop) becomes 1. A
     * target past the highest level in the table becomes that level plus one. A target before the
     * first level of its block snaps to that first level. A target past the last used level of its
     * block becomes that level plus one.
     */
    private int getRealTarget(long jumpTarget) {
        if (jumpTarget < 0) {
            return 1;
        }
        if (jumpTarget > Integer.MAX_VALUE)
            jumpTarget = Integer.MAX_VALUE;
        
        int maxLevel = getMaxLevel(0, Integer.MAX_VALUE);
        if (jumpTarget > maxLevel) {
            return (maxLevel + 1);
        }
        // 目标 level 所在 cat 的范围
        int start = (int)(jumpTarget / 1000000 * 1000000 + 1);
        int end = start + 1000000;
        // Example: target 2,000,000 gives start 2,000,001, so the result is 2,000,001. Target
        // 2,500,000 with block maximum 2,000,010 gives 2,000,011.
        if (jumpTarget < start) {
            return start;
        }
        maxLevel = getMaxLevel(start, end);
        if (jumpTarget > maxLevel) {
            return (maxLevel + 1);
        }
        return (int) jumpTarget;
    }

    /**
     * Static, so that receivers can listen for both transfer broadcasts without a service
     * instance; the action names come from the same Config.
     */
    public static IntentFilter getTransBroadCastFilter(Context ctx) {
        IntentFilter filter = new IntentFilter();
        Config config = ConfigFactory.getConfig(ctx);
        filter.addAction(config.getAction("TRANS_NOTIFICATION"));
        filter.addAction(config.getAction("TRANS_OPERATION"));
        return filter;
    }
    
    /**
     * True only on an active connection that is not Wi-Fi. The resume-ignoring-network paths use
     * it to decide whether to lift the Wi-Fi-only flag.
     */
    private boolean is3G() {
        return NetworkUtils.isConnected(mService) 
                && !NetworkUtils.isWifi(mService, false, true);
    }
    
    /**
     * Integer division puts levels 0 to 999,999 in block 0 and 1,000,000 to 1,999,999 in block 1,
     * and so on.
     */
    private boolean isSameCat(int l1, int l2) {
        return (l1 / 1000000 == l2 / 1000000);
    }
    
    /**
     * The next free level for a category, searched within [cat, cat + 1,000,000). Example: a
     * highest level of 1,000,005 in [1, 1000001) makes this return 1,000,006.
     */
    private int nextLevel(int cat) {
        int start = cat;
        int end = start + 1000000;
        return (getMaxLevel(start, end) + 1);
    }
    
    private ContentValues putValues(boolean isUpload, int level, int state, 
            String account, String local, String remote, String name, 
            int cat, String tag) {
        return putValuesWithId(isUpload, level, state, account, 
				local, remote, name, cat, tag, -1, -1);
    }

    /**
     * Builds insert values for one task. The Wi-Fi flag comes from the account's category
     * preference, the file kind and size come from getFileInfo, a null or empty tag is stored as
     * "", and exeCount starts at 1. pid and rid are -1 for top-level tasks.
     */
    private ContentValues putValuesWithId(boolean isUpload, int level, int state, 
            String account, String local, String remote, String name, 
            int cat, String tag, int pid, int rid) {
        FileInfo fInfo = getFileInfo(isUpload, local, remote);
        TransItem item = new TransItem();
        item.setType(isUpload);
        item.setLevel(level);
        item.setState(state);
        item.setOnlyWifi(isOnlyUseWifi(account, cat));
        item.setFileType(fInfo.isFile);
        item.setTotalSize(fInfo.size);
        item.setAccount(account);
        item.setLocal(local);
        item.setRemote(remote);
        item.setName(name);
        item.setCategory(cat);
        item.setTag(TextUtils.isEmpty(tag) ? "" : tag);
        item.setPid(pid);
        item.setRid(rid);
        item.setExeCount(1);
        return item.getAllValues(false, false);
    }

    private TransItem queryById(int id) {
        Cursor cur = null;
        Uri uri = ContentUris.withAppendedId(TransProvider.getContentUri(), id);
        try {
            cur = mResolver.query(uri, null, null, null, null);
            if (!cur.moveToFirst())
                return null;
            return new TransItem(cur);
        } finally {
            if (cur != null)
                cur.close();
        }
    }

    /**
     * Passes the range as min and max with the step as extras to the provider's update_level call.
     * jump and addFromParent use it to move neighbouring rows before they write their own levels.
     */
    private void updateLevel(int start, int end, int rate) {
        Bundle extras = new Bundle();
        extras.putInt("max", end);
        extras.putInt("min", start);
        extras.putInt("step", rate);
        Uri appUri = KssProvider.getContentUri();
        KssProvider.callProvider(mResolver, appUri, 
                "update_level", null, extras);
    }
    
    /**
     * Sends the same extras twice: once as an internal event with action USER_OPERATION through
     * the owning service, and once as a system broadcast under the configured TRANS_OPERATION
     * action. The account, category and state extras are left out when they are empty or null.
     */
    void sendOperationBroadcast(int type, int id, String account, int[] cat, 
    		int dataType, int[] states) {
        String action = mConfig.getAction("TRANS_OPERATION");
        Intent intent = new Intent(action);
        intent.putExtra("extra_oper_type", type);
        intent.putExtra("extra_id", id);
        intent.putExtra("extra_type", dataType);
        if (!TextUtils.isEmpty(account))
            intent.putExtra("IKscService.ACCOUNT", account);
        if (null != cat)
            intent.putExtra("extra_cats", cat);
        if (null != states)
            intent.putExtra("extra_states", states);
        
        // The event intent is a copy, so changing its action leaves the broadcast's action
        // unchanged.
        Intent eventIntent = new Intent(intent);
        eventIntent.setAction("ITransportService.USER_OPERATION");
        mService.sendEvent(this, eventIntent);
        mService.sendBroadcast(intent);
    }
    
    /**
     * Reports one item's change the same way: as an internal STATE_CHANGE event and as a
     * TRANS_NOTIFICATION broadcast carrying the item.
     */
    void sendNotificationBroadcast(TransItem item) {
        String action = mConfig.getAction("TRANS_NOTIFICATION");
        Intent intent = new Intent(action);
        String account = item.getAccount();
        if (!TextUtils.isEmpty(account))
            intent.putExtra("IKscService.ACCOUNT", account);
        if (null != item)
            intent.putExtra("IKscService.EXTRA_DATA", item);
        
        Intent eventIntent = new Intent(intent);
        eventIntent.setAction("ITransportService.STATE_CHANGE");
        mService.sendEvent(this, eventIntent);
        mService.sendBroadcast(intent);
    }

    /**
     * Expands a folder task into one child task per name. Children take consecutive levels right
     * after the parent, and the returned count covers both merged rows and inserted rows. It is
     * synchronized so that two expansions cannot interleave their level shifts and inserts.
     */
    public synchronized int addFromParent(TransItem parent, String[] names,
            int rid) {
        int count = 0;
        int nextLevel = parent.getLevel() + 1;

        // Makes room for names.length children between the parent's level and the end of its
        // category block before their levels are assigned.
        updateLevel(nextLevel, parent.getCategory() + 1000000, names.length);

        List<ContentValues> nextVals = new ArrayList<ContentValues>();
        boolean isUp = parent.isUpload();
        for (int i = 0; i < names.length; ++i) {
            // For an upload the child's local path gets the name and the remote path gets the
            // parent folder; a download does the reverse. Example: an upload parent with local
            // /sd/a, remote /r and name a, plus child x, gives local /sd/a/x and remote /r/a.
            String subLocal = isUp ? names[i] : parent.getName();
            String subRemote = isUp ? parent.getName() : names[i];
            String sLocal = new File(parent.getLocal(), subLocal).getPath();
            String sRemote = new File(parent.getRemote(), subRemote).getPath();
            ContentValues value = putValuesWithId(isUp, 
                    nextLevel + i, TransItem.STATE_WAITING, parent.getAccount(), 
                    sLocal, sRemote, names[i], parent.getCategory(), parent.getTag(), 
                    parent.getId(), rid);
            if (checkDb(value) == -1) {
                nextVals.add(value);
            } else {
            	count++;
            }
        }
        if (nextVals.size() > 0) {
            ContentValues[] valArray = nextVals.toArray(new ContentValues[nextVals.size()]);
            count += mResolver.bulkInsert(TransProvider.getContentUri(), valArray);
            // The parent's execution count grows only by the number of new rows; merged rows do
            // not count.
            parent.setExeCount(parent.getExeCount() + nextVals.size());
            parent.commitChange(mResolver);
        }
        mHandler.triggerNext();
        return count;
    }

    /**
     * Queues one backup upload. It returns the id of the existing unfinished row if one matches,
     * otherwise the id of the new row.
     */
    @Override
    public int backupUpload(String local, String remote) {
        String account = getCurrentAccount();
        int cat = TransItem.CAT_BACKUP;
        ContentValues value = putValues(true, nextLevel(cat), 
                TransItem.STATE_WAITING, account, local, remote, 
                StorageUtils.getFileName(local), cat, null);
        int id = checkDb(value);
        if (id == -1) {
        	Uri result = mResolver.insert(TransProvider.getContentUri(), value);
        	id = (int)ContentUris.parseId(result);
        }
        mHandler.triggerNext();
        return id;
    }

    @Override
    public int bgDown(String local, String[] remotes) {
    	return down(getCurrentAccount(), local, remotes, 
        		TransItem.CAT_BACKGROUND, null);
    }

    @Override
    public int bgUpload(String[] locals, String remote) {
    	return upload(getCurrentAccount(), locals, remote, 
        		TransItem.CAT_BACKGROUND, null);
    }

    @Override
    public void bulkCancel(String account, int[] cat, int type, int[] states) {
        bulkDelete(-1, account, cat, type, states);
        mHandler.triggerNext();
    }

    @Override
    public void bulkPause(String account, int[] cat, int type, int[] states) {
        bulkUpdateState(-1, account, cat, type, states, TransItem.STATE_PAUSED);
        mHandler.triggerNext();
    }

    @Override
    public void bulkResume(String account, int[] cat, int type, int[] states) {
        bulkUpdateState(-1, account, cat, type, states, TransItem.STATE_WAITING);
        mHandler.triggerNext();
    }

    @Override
    public void bulkResumeIgnoreNet(String account, int[] cat, int type,
            int[] states) {
        // The network flag is cleared only on a non-Wi-Fi connection; on Wi-Fi the rows keep their
        // Wi-Fi-only setting.
        if (is3G()) {
            bulkUpdateOnlyWifi(-1, account, cat, type, states, false);
        }
        bulkUpdateState(-1, account, cat, type, states, TransItem.STATE_WAITING);
        mHandler.triggerNext();
    }

    @Override
    public void bulkSetItemOnlyWifi(String account, int[] cat, int type,
            int[] states, boolean onlyWifi) {
        bulkUpdateOnlyWifi(-1, account, cat, type, states, onlyWifi);
        mHandler.triggerNext();
    }

    @Override
    public void cancel(int id) {
        bulkDelete(id, null, null, -1, null);
        mHandler.triggerNext();
    }

    /**
     * Downloads each remote path into the same local folder. It returns how many rows were merged
     * or inserted.
     */
    @Override
    public int down(String account, String local,
            String[] remotes, int cat, String tag) {
        List<ContentValues> nextVals = new ArrayList<ContentValues>();
        int count = 0;
        // Computed once, so new tasks take consecutive levels; a merged duplicate still uses up
        // its level number. Example: with three remotes and nextLevel 1,000,006, the levels are
        // 1,000,006 to 1,000,008.
        int nextLevel = nextLevel(cat);
        for (int i = 0; i < remotes.length; ++i) {
            ContentValues value = putValues(false, nextLevel + i, 
                    TransItem.STATE_WAITING, account, local, remotes[i], 
                    StorageUtils.getFileName(remotes[i]), cat, tag);
            if (checkDb(value) == -1) {
                nextVals.add(value);
            } else {
            	count++;
            }
        }
        if (nextVals.size() > 0) {
            ContentValues[] valArray = nextVals.toArray(new ContentValues[nextVals.size()]);
            count += mResolver.bulkInsert(TransProvider.getContentUri(), valArray);
        }
        mHandler.triggerNext();
        return count;
    }

    @Override
    public boolean isOnlyUseWifi(String account, int cat) {
        String key = String.valueOf(cat);
        SharedPreferences prefs = PrefsUtils.getPreferences(mService, account);
        return prefs.getBoolean(key, defaultOnlyWifi(cat));
    }

    /**
     * Moves a task by level places, where a positive value moves it toward the front (target =
     * current - level). The long arithmetic keeps setTop and setBottom from overflowing. Zero, an
     * unknown id, or a target equal to the current level does nothing.
     */
    @Override
    public void jump(int id, int level) {
        if (level == 0)
            return;
        TransItem item = queryById(id);
        if (item == null)
            return;
        int cLevel = item.getLevel();
        int targetLevel = getRealTarget((long) cLevel - level);
        if (cLevel == targetLevel)
            return;
        // Within one block, the rows between the old and new level are shifted by -1 or +1
        // depending on direction. Across blocks, the rows from the target to the end of its block
        // move up by one.
        if (isSameCat(cLevel, targetLevel)) {
            updateLevel(Math.min(cLevel, targetLevel), 
            		Math.max(cLevel, targetLevel) + 1, level <= 0 ? -1 : 1);
        } else {
            int start = targetLevel;
            int end = ((start / 1000000) + 1) * 1000000;
            updateLevel(start, end, 1);
        }
        item.setLevel(targetLevel);
        item.commitChange(mResolver);
    }

    @Override
    public long needKeepService() {
        return 0;
    }

    /**
     * Starts the worker thread and registers for connectivity, storage-mount and account events,
     * all of which end in triggerNext.
     */
    @Override
    public void onCreate() {
    	HandlerThread thread = new HandlerThread(THREAD_NAME);
        thread.start();
        mHandler = new TransWorker(mService, thread.getLooper(), getCursor());
        
        KscService service = mService;
        service.registerEventListener("KscService.CONNECTIVITY_CHANGE", this);
        service.registerEventListener("KscService.MOUNT_STATE", this);
        service.registerEventListener("IAccountService.LOGINED", this);
        service.registerEventListener("IAccountService.LOGOUT", this);
        service.registerEventListener("IAccountService.DELETE", this);
        service.registerEventListener("IAccountService.EXPIRED", this);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onEventSent(Intent event) {
    }

    @Override
    public void onReceiveAction(Intent intent) {
    }

    @Override
    public void onReceiveEvent(SubService service, Intent event) {
    	// A connectivity change is reported to the worker before the queue is re-triggered.
    	if (TextUtils.equals(event.getAction(), 
        		"KscService.CONNECTIVITY_CHANGE")) {
    		mHandler.onNetworkChanged();
    	}
        mHandler.triggerNext();
    }

    @Override
    public void onStart() {
    }

    @Override
    public int openDown(String local, String remote) {
        String account = getCurrentAccount();
        // Category 1 defaults to any network (see defaultOnlyWifi).
        int cat = 1;
        ContentValues value = putValues(false, nextLevel(cat), 
                TransItem.STATE_WAITING, account, local, remote, 
                StorageUtils.getFileName(remote), cat, null);
        int id = checkDb(value);
        if (id == -1) {
        	Uri result = mResolver.insert(TransProvider.getContentUri(), value);
        	id = (int)ContentUris.parseId(result);
        }
        mHandler.triggerNext();
        return id;
    }

    @Override
    public void pause(int id) {
        bulkUpdateState(id, null, null, -1, null, TransItem.STATE_PAUSED);
        mHandler.triggerNext();
    }

    @Override
    public void resume(int id) {
        bulkUpdateState(id, null, null, -1, null, TransItem.STATE_WAITING);
        mHandler.triggerNext();
    }

    /**
     * Sets the task to waiting first and then, on a non-Wi-Fi connection, lifts its Wi-Fi-only
     * flag; each step sends its own broadcast.
     */
    @Override
    public void resumeIgnoreNet(int id) {
        bulkUpdateState(id, null, null, -1, null, TransItem.STATE_WAITING);
        if (is3G()) {
            bulkUpdateOnlyWifi(id, null, null, -1, null, false);
        }
        mHandler.triggerNext();
    }

    @Override
    public void setBottom(int id) {
        // Integer.MIN_VALUE makes the target exceed Integer.MAX_VALUE; it is clamped there and
        // lands one past the highest level.
        jump(id, Integer.MIN_VALUE);
    }

    @Override
    public void setItemOnlyWifi(int id, boolean onlyWifi) {
        bulkUpdateOnlyWifi(id, null, null, -1, null, onlyWifi);
        mHandler.triggerNext();
    }

    /**
     * Returns early when the effective setting, including the default, already matches. Otherwise
     * it saves the new value as the category default and applies it to every existing row of that
     * category for the account.
     */
    @Override
    public void setOnlyUseWifi(String account, int cat, boolean onlyWifi) {
        if (isOnlyUseWifi(account, cat) == onlyWifi)
            return;

        // 保存为默认值
        SharedPreferences prefs = PrefsUtils.getPreferences(mService, account);
        prefs.edit().putBoolean(String.valueOf(cat), onlyWifi).commit();

        // 更新该分类下任务的 item setting
        int result = bulkUpdateOnlyWifi(-1, account, new int[] { cat }, -1, null, 
                onlyWifi);
        // The worker is woken only when existing rows were changed.
        if (result > 0)
            mHandler.triggerNext();
    }

    @Override
    public void setTop(int id) {
        // Integer.MAX_VALUE makes the target negative, so getRealTarget places the task at level
        // 1.
        jump(id, Integer.MAX_VALUE);
    }

    /**
     * Uploads each local path into the same remote folder, with levels assigned as in down, and
     * returns the number of merged and inserted rows.
     */
    @Override
    public int upload(String account, String[] locals,
            String remote, int cat, String tag) {
        List<ContentValues> nextVals = new ArrayList<ContentValues>();
        int count = 0;
        int nextLevel = nextLevel(cat);
        for (int i = 0; i < locals.length; ++i) {
            ContentValues value = putValues(true, nextLevel + i, 
                    TransItem.STATE_WAITING, account, locals[i], remote, 
                    StorageUtils.getFileName(locals[i]), cat, tag);
            if (checkDb(value) == -1) {
                nextVals.add(value);
            } else {
            	count++;
            }
        }
        if (nextVals.size() > 0) {
        	ContentValues[] valArray = nextVals.toArray(new ContentValues[nextVals.size()]);
            count += mResolver.bulkInsert(TransProvider.getContentUri(), valArray);
        }
        mHandler.triggerNext();
        return count;
    }
    
}
