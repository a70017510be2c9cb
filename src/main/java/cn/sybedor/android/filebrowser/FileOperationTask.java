/*
 * Task that carries one operation code, its argument Bundle and the sync flag; run passes them,
 * with the serviceHolder inherited from Task, to FileOperationHelper.performFileOperation, whose
 * callbacks later report the outcome.
 */
package cn.sybedor.android.filebrowser;

import android.os.Bundle;

import cn.sybedor.service.Task;

class FileOperationTask extends Task {
	final int operationType;
	final Bundle arguments;
	final boolean notifyResult;
	final FileOperationHelper helper;

	FileOperationTask(FileOperationHelper helper, int operationType,
			Bundle arguments, boolean notifyResult) {
		this.helper = helper;
		this.operationType = operationType;
		this.arguments = arguments;
		this.notifyResult = notifyResult;
	}

	@Override
	public void run() {
		helper.performFileOperation(serviceHolder, operationType,
				arguments, notifyResult);
	}
}
