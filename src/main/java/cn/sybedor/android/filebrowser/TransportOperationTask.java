/*
 * Same shape as FileOperationTask but for transfers: run passes the code, the Bundle, the sync
 * flag and the inherited serviceHolder to performTransportOperation, which reports through
 * handleResult before returning.
 */
package cn.sybedor.android.filebrowser;

import android.os.Bundle;

import cn.sybedor.service.Task;

class TransportOperationTask extends Task {
	final int operationType;
	final Bundle arguments;
	final boolean notifyResult;
	final FileOperationHelper helper;

	TransportOperationTask(FileOperationHelper helper, int operationType,
			Bundle arguments, boolean notifyResult) {
		this.helper = helper;
		this.operationType = operationType;
		this.arguments = arguments;
		this.notifyResult = notifyResult;
	}

	@Override
	public void run() {
		helper.performTransportOperation(serviceHolder, operationType,
				arguments, notifyResult);
	}
}
