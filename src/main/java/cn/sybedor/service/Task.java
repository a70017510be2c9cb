package cn.sybedor.service;

/**
 * Work that needs KscService's binders, run with serviceHolder set to the holder it runs with:
 * by ServiceHolder.execute or TaskExecutor off the main thread, or by runWith on the caller's.
 * A task overrides run or execute.
 */
public abstract class Task implements Runnable {
    protected ServiceHolder serviceHolder;

    @Override
    public void run() {
        execute();
    }

    public void execute() {
    }

    /** Runs on the caller's thread with the given holder. */
    public void runWith(ServiceHolder holder) {
        serviceHolder = holder;
        run();
    }
}
