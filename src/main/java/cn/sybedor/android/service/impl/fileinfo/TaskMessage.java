/*
 * Carries a result from postResult to the handler thread, whose handleMessage passes payload to
 * task.handleResult.
 */
package cn.sybedor.android.service.impl.fileinfo;

class TaskMessage {
	final BlockingHandler handler;
	final FileInfoSyncTask task;
	final Object payload;

	public TaskMessage(BlockingHandler h, FileInfoSyncTask task,
			Object payload) {
		this.handler = h;
		this.task = task;
		this.payload = payload;
	}
}
