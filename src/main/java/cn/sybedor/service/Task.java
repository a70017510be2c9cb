package cn.sybedor.service;

/** Work that runs on TaskExecutor's thread with the bound ServiceHolder at hand. */
public abstract class Task implements Runnable {
    protected ServiceHolder serviceHolder;

    @Override
    public abstract void run();

    /** Runs on the caller's thread with the given holder. */
    public void runWith(ServiceHolder holder) {
        serviceHolder = holder;
        run();
    }
}
