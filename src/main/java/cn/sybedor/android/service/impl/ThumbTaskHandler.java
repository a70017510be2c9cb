/*
 * Queues thumbnail tasks under the key account@remotePath and runs at most MAX_DOWNING of them at
 * once on a cached thread pool. Each MSG_NEXT message, handled on this handler's thread, submits
 * the next pending task while there is a free slot; addTask and onTaskDone both send MSG_NEXT. The
 * tasksByKey lock guards both the key order and the map.
 */
package cn.sybedor.android.service.impl;

import android.os.Message;
import android.text.TextUtils;

import cn.sybedor.android.service.NamedHandler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThumbTaskHandler extends NamedHandler {

    private static final int MSG_NEXT = 1;
    private static final int MAX_DOWNING = 3;

    final KscThumbService service;

    private final ExecutorService executor;
    /**
     * Incremented only on the handler thread after a submit and decremented by finished tasks, so
     * the check in handleMessage holds the running count at the limit.
     */
    private final AtomicInteger runningCount;

    private final LinkedList pendingKeys;
    private final HashMap tasksByKey;

    public ThumbTaskHandler(KscThumbService service) {
        super("ThumbTask Handler");
        this.service = service;
        
        runningCount = new AtomicInteger(0);
        executor = Executors.newCachedThreadPool();
        pendingKeys = new LinkedList();
        tasksByKey = new HashMap();
    }

    final void onTaskDone() {
        runningCount.decrementAndGet();
        sendEmptyMessage(MSG_NEXT);
    }

    final void removeTask(ThumbTask task) {
        if (task == null)
            return;
        String key = task.account + "@" + task.remotePath;
        synchronized (tasksByKey) {
            // A task that replaced this one under the key stays.
            if (tasksByKey.get(key) == task)
                tasksByKey.remove(key);
        }
    }

    /**
     * Takes the head key and returns the task now mapped to it; a key whose task was already
     * removed gives null, and that message then submits nothing.
     */
    private ThumbTask pollTask() {
        ThumbTask ret = null;
        synchronized (tasksByKey) {
            if (pendingKeys.isEmpty())
                return null;
            String key = (String) pendingKeys.remove(0);
            if (!TextUtils.isEmpty(key)) {
                ret = (ThumbTask) tasksByKey.get(key);
            }
        }
        return ret;
    }

    /**
     * A new key is queued at the head when first is set, otherwise at the tail. If the existing
     * task can absorb the new one through mergeFrom, first moves a pending key to the head.
     * Otherwise the new task replaces the old one under the key, and the key is queued again
     * unless it is already pending.
     */
    void addTask(ThumbTask task, boolean first) {
        String key = task.account + "@" + task.remotePath;
        boolean first2 = false;
        synchronized (tasksByKey) {
            ThumbTask old = (ThumbTask) tasksByKey.get(key);
            if (old == null) {
                tasksByKey.put(key, task);
            } else {
                boolean merged = old.mergeFrom(task);
                if (!merged) {
                    tasksByKey.put(key, task);
                    first2 = true;
                }
            }
            if (old == null) {
                if (first) {
                    pendingKeys.add(0, key);
                } else {
                    pendingKeys.add(key);
                }
            } else if (first && pendingKeys.remove(key)) {
                pendingKeys.add(0, key);
            } else if (first2 && !pendingKeys.contains(key)) {
                pendingKeys.add(key);
            }
        }
        sendEmptyMessage(MSG_NEXT);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_NEXT: {
            if (runningCount.get() >= MAX_DOWNING)
                return;
            ThumbTask task = pollTask();
            if (task != null) {
                executor.submit(task);
                runningCount.incrementAndGet();
            }
            break;
        }
        default:
            super.handleMessage(msg);
        }
    }
}
