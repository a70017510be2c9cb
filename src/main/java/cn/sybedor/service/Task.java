/*
 * Base class for background work: run() calls execute(), which subclasses fill in. Whoever starts
 * the task must set serviceHolder before run(). runWith sets it and runs the task synchronously on
 * the caller's thread.
 */
package cn.sybedor.service;

/**
 * Work that needs KscService's binders, with serviceHolder set to the holder it runs with: run
 * by ServiceHolder.execute or TaskExecutor off the main thread, or by runWith on the caller's.
 */
public abstract class Task implements Runnable {
    protected ServiceHolder serviceHolder;

    @Override
    public void run() {
        execute();
    }

    /**
     * Empty by default, so a subclass that overrides neither run nor execute does nothing.
     */
    public void execute() {
    }

    /** Runs on the caller's thread with the given holder. */
    public void runWith(ServiceHolder holder) {
        serviceHolder = holder;
        run();
    }
}
