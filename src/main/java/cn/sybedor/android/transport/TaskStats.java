package cn.sybedor.android.transport;

/**
 * Counts of the running tab's tasks by state, which decide the bulk menu entries.
 */
class TaskStats {
	/** 4001 */
	int runningCount;
	/** 4000, every wait type */
	int waitingCount;
	/** 4000 waiting for wifi (5004): resumable, not pausable */
	int netWaitingCount;
	/** 4002 */
	int pausedCount;
	/** 4004 */
	int failedCount;
}
