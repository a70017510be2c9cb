package cn.sybedor.android.service.aidl;

import android.content.Context;

/**
 * A scheduler that decides when a backup runs.
 */
public interface BackupScheduler {
	
	/**
	 * @return The next backup time.
	 */
	public long getNextBackupTime();
	
	/**
	 * Runs a backup.
	 * 
	 * @param context the context to run in
	 */
	public void runBackup(Context context);
	
}
