package cn.sybedor.service;

/**
 * Work that needs KscService's binders, run by ServiceHolder.execute off the main thread with
 * serviceHolder set to the holder it runs with.
 */
public abstract class Task implements Runnable {
    protected ServiceHolder serviceHolder;

    @Override
    public void run() {
        execute();
    }

    public void execute() {
    }
}
