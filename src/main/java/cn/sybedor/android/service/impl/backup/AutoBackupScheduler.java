/*
 * Schedules the daily rescan by returning a fixed one-day interval and, when run, hands the work
 * to the backup sub-service.
 */
package cn.sybedor.android.service.impl.backup;

import android.content.Context;

import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.aidl.BackupScheduler;

/**
 * The program's backup schedule, named in assets schedule/tasks.ini: once a day the backup
 * sub-service scans the enabled folders again and uploads what changed, so that changes the
 * watchers missed (made while the service was stopped) are backed up too.
 */
public class AutoBackupScheduler implements BackupScheduler {

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
	 */
	private static final long INTERVAL = 24 * 60 * 60 * 1000L;

	@Override
	public long getNextBackupTime() {
		// The same value every time, whatever happened at the last run.
		return INTERVAL;
	}

	/** The context is KscService, which runs the schedule. */
	@Override
	public void runBackup(Context context) {
		((KscBakService) ((KscService) context).getSubService("backup")).runBackup();
	}
}
