/*
 * Schedules file-info sync tasks on one Looper thread through messages. addTask queues a task;
 * enqueueTask either merges it into a queued task with the same key or adds it to the waiting
 * list, and each try-next message starts at most one waiting task on a cached thread pool, with up
 * to five running. Completion messages either drop the task from its key group or, on failure,
 * expand it into child tasks. taskGroups, waitingTasks and runningTasks are shared between these
 * messages; cancelAll stops everything by posting a runnable ahead of the queue.
 */
package cn.sybedor.android.service.impl.fileinfo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.sybedor.android.logging.Logger;
import cn.sybedor.android.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

class SyncTaskHandler extends Handler {
    private final Context context;
    private final ArrayList waitingTasks; // List<FileInfoSyncTask>
    private final ArrayList runningTasks; // List<FileInfoSyncTask>
    /**
     * Tasks grouped by getKey, so a new task can be attached to a queued one with the same key; a
     * group is removed once it is empty.
     */
    private final HashMap taskGroups; // Map<String, List<FileInfoSyncTask>>
    /**
     * Created lazily by startTask and discarded on stop, so a later task gets a fresh pool.
     */
    private ExecutorService executor = null;
    /**
     * Only tasks whose account equals this name are started.
     */
    private String accountName;
    
    public SyncTaskHandler(Looper looper, Context c){
        super(looper);
        context = c;
        waitingTasks = new ArrayList();
        runningTasks = new ArrayList();
        taskGroups = new HashMap();
    }
    
    private void enqueueTask(FileInfoSyncTask task){
    	boolean attached = false;
    	ArrayList list;
    	
    	String key = task.getKey();
    	list = (ArrayList)taskGroups.get(key);
    	FileInfoSyncTask wTask = null;
    	if (list != null){
    		for (Iterator i = list.iterator(); i.hasNext();){
    			wTask = (FileInfoSyncTask)i.next();
    			// The first group member that accepts the new task absorbs it, and the loop stops
    			// there.
    			if (wTask.attachChild(task)){
    				attached = true;
    				int total = taskGroups.size();
    				Logger.debug("SyncTaskHandler", "mTasks:" + total + ", mRunning:"
    						+runningTasks.size() + ", waitting:"+waitingTasks.size());
    				break;
    			}
    		}
    	}else{
    		list = new ArrayList();
    		taskGroups.put(key, list);
    		wTask = null;
    	}
    	
    	// Bit 1 of the sync mode marks an urgent task.
    	boolean isUrgent = (task.mergeSyncMode() & 1) != 0;
    	
    	if (!attached){
    		list.add(task);
    		if (isUrgent){
    			waitingTasks.add(0, task);
    		}else{
    			waitingTasks.add(task);
    		}
    	}else if (isUrgent && wTask != null){
    		if (waitingTasks.remove(wTask)){
    			waitingTasks.add(0, wTask);
    		}
    	}
    	// Always nudges the scheduler, even when the task was absorbed.
    	sendEmptyMessage(MSG_TRY_NEXT);
    }
    
    private FileInfoSyncTask pollWaitingTask(){
        return waitingTasks.isEmpty() ? null : 
            (FileInfoSyncTask)waitingTasks.remove(0);
    }
    
    private void removeTask(FileInfoSyncTask task){
    	String key = task.getKey();
    	ArrayList tasks = (ArrayList)taskGroups.get(key);
    	if (tasks != null){
	    	int pos = -1;
	    	// Matches by identity, not equals, so an equal but distinct task in the same group
	    	// stays.
	    	for (int i = 0,size = tasks.size(); i < size; ++i){
	    		if (tasks.get(i) == task){
	    			pos = i;
	    			break;
	    		}
	    	}
	    	if (pos >= 0){
	    		tasks.remove(pos);
	    	}
	    	if (tasks.isEmpty()){
	    		taskGroups.remove(key);
	    	}
    	}
    }
    
    private void startTask(FileInfoSyncTask task){
    	if (executor == null){
    		executor = Executors.newCachedThreadPool();
    	}
    	// The future is stored on the task; KssFileInfoSyncTask clears it with setFuture(null)
    	// when it finishes.
    	task.setFuture(executor.submit(task.getRunnable()));
    }
    
    private boolean isNetworkAvailable(){
    	return NetworkUtils.isNetworkAvailable(context);
    }
    
    //============================================================
    public void cancelAll(){
        // Posting at the front lets the stop take effect before queued sync and completion
        // messages, which StopSyncRunnable then removes.
        postAtFrontOfQueue(new StopSyncRunnable(this));
    }

    public void addTask(FileInfoSyncTask task){
        obtainMessage(MSG_SYNC_TASK, task).sendToTarget();
    }
    
    public void onTaskComplete(FileInfoSyncTask task, boolean result){
        Logger.debug("SyncTaskHandler", "Complete task:" + task + result);
        sendMessage(obtainMessage(result 
        		? MSG_TASK_SUCCESS : MSG_TASK_FAIL, task));
    }
    
    public synchronized void setAccountName(String name){
    	accountName = name;
    }
    
    /**
     * Synchronized like handleMessage so the check does not interleave with message handling;
     * pending work means non-empty key groups or any queued message of the five kinds.
     */
    public synchronized boolean hasPendingWork(){
    	return !taskGroups.isEmpty()
    			|| hasMessages(MSG_SYNC_TASK)
    			|| hasMessages(MSG_TRY_NEXT)
    			|| hasMessages(MSG_TASK_FAIL)
    			|| hasMessages(MSG_TASK_SUCCESS)
    			|| hasMessages(MSG_STOP_SYNC);
    }
    
    //============================================================
    static final int MSG_STOP_SYNC = 0;
    static final int MSG_SYNC_TASK = 1;
    static final int MSG_TRY_NEXT = 2;
    static final int MSG_TASK_FAIL = 3;
    static final int MSG_TASK_SUCCESS = 4;
    /**
     * A further task starts only after one leaves runningTasks.
     */
    private static final int MAX_SYNC_TASKS = 5; 

    @Override
    public synchronized void handleMessage(Message msg){
        switch (msg.what) {
        case MSG_STOP_SYNC  :
        	synchronized (this) {
        		for (Iterator i = runningTasks.iterator(); i.hasNext(); ) {
        			FileInfoSyncTask task = (FileInfoSyncTask)i.next();
        			// Each running task is cancelled, then shutdownNow interrupts pool threads and
        			// the handler waits up to 5 seconds for them to end.
        			task.cancel();
				}
        		if (executor != null){
        			executor.shutdownNow();
        			try {
        				long start = System.currentTimeMillis();
						boolean b = executor.awaitTermination(5, TimeUnit.SECONDS);
						Logger.info("SyncTaskHandler", 
								String.format("Waited for stop sync duration:%d, status:%s",
									(System.currentTimeMillis() - start), String.valueOf(b)));
					} catch (InterruptedException e) {
						Logger.warn("SyncTaskHandler", "Interrupted when wait stop sync", e);
					}
        			executor = null;
        		}
                // All lists and groups are emptied, so waiting tasks are dropped without a
                // completion call.
                runningTasks.clear();
                waitingTasks.clear();
                taskGroups.clear();
			}
            break;
        case MSG_SYNC_TASK  :
            if ((msg.obj != null) 
            		&& (msg.obj instanceof FileInfoSyncTask)) {
            	FileInfoSyncTask task = (FileInfoSyncTask) msg.obj;
            	enqueueTask(task);
            }
            break;
            
        case MSG_TRY_NEXT :
        	// One waiting task is started per try-next message, and only while fewer than five are
        	// running.
        	if (runningTasks.size() < MAX_SYNC_TASKS){
	        	FileInfoSyncTask nt = pollWaitingTask();
	        	if (nt != null){
	        		synchronized (this) {
						// A task for another account gets an error and is not started; the break
						// leaves the whole switch.
						if (!TextUtils.equals(accountName, nt.account)){
							nt.setError(
									new Exception("Current account is changed."));
							break;
						}
					}
	        		
					// Without a network the polled task gets an error instead of being started.
					if (isNetworkAvailable()){
	            		runningTasks.add(nt);
	        			startTask(nt);
	            	}else{
	        			nt.setError(new Exception("Can't sync FileInfo on current network."));
	        		}
	            }
        	}
            break;
        case MSG_TASK_FAIL :
            if ((msg.obj != null) && 
                    (msg.obj instanceof FileInfoSyncTask)) {
            	FileInfoSyncTask task = (FileInfoSyncTask)msg.obj;
            	int pos = -1;
            	for (int i = 0,size = runningTasks.size(); i < size; ++i){
            		if (runningTasks.get(i) == task){
            			pos = i;
            			break;
            		}
            	}
            	if (pos >= 0){
            		runningTasks.remove(pos);
            	}
            	// A failed task is expanded through loadChildren: only a task that is not dirty
            	// and has no children is failed and followed by another try-next, while any
            	// children are queued, each enqueue sending its own try-next.
            	Collection children = task.loadChildren();
            	if (!task.isDirty() 
            			&& (children == null || children.isEmpty())){
                	// only forward when it is end.
            		task.fail();
                	sendEmptyMessage(MSG_TRY_NEXT);
            	}else if (children != null){
	            	for (Iterator i = children.iterator(); i.hasNext(); ) {
						FileInfoSyncTask cTask = (FileInfoSyncTask)i.next();
						enqueueTask(cTask);
					}
            	}
            }
            break;
        case MSG_TASK_SUCCESS :
            if ((msg.obj != null) && 
                    (msg.obj instanceof FileInfoSyncTask)) {
            	FileInfoSyncTask task = (FileInfoSyncTask)msg.obj;
                // Success only removes the task from its key group, matched by identity.
                removeTask(task);
            }
            break;
        default :
            super.handleMessage(msg);
            break;
        }
    }    
}
