/*
 * Callback receiving a finished sync task and whether it succeeded.
 */
package cn.sybedor.android.service.impl.fileinfo;

public interface SyncCompleteListener {
	void onComplete(FileInfoSyncTask task, boolean result);
}
