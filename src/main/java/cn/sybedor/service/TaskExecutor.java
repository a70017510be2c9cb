/*
 * Sends Runnables to one shared background thread, so they run one after another. Plain Runnables
 * are queued at once. Tasks are first handed to the application so that they are queued with a
 * ServiceHolder.
 */
package cn.sybedor.service;

import cn.sybedor.android.SybedorApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs the screens' background work, one piece at a time, off the UI thread. */
public final class TaskExecutor {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private TaskExecutor() {
    }

    /** A Task waits for KscService's connection and gets its ServiceHolder. */
    public static void execute(final Runnable runnable) {
        if (!(runnable instanceof Task)) {
            EXECUTOR.execute(runnable);
            return;
        }
        // The wrapper copies the holder that runWithService gives it into the caller's task and
        // only then queues that task, so the task's execute() sees the holder already set.
        SybedorApplication.getInstance().runWithService(new Task() {
            @Override
            public void run() {
                ((Task) runnable).serviceHolder = serviceHolder;
                EXECUTOR.execute(runnable);
            }
        });
    }
}
