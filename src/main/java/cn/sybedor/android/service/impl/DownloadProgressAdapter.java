/*
 * Adapts the SDK's ProgressListener to the client's IProgressListener by forwarding current and
 * total to processing.
 */
package cn.sybedor.android.service.impl;

import android.os.RemoteException;

import cn.sybedor.android.sdk.api.ProgressListener;
import cn.sybedor.android.service.aidl.IProgressListener;

/**
 * Passes a document download's progress on to the client's listener.
 */
class DownloadProgressAdapter implements ProgressListener {
	final KscFileOperService service;
	final IProgressListener listener;

	DownloadProgressAdapter(KscFileOperService service, IProgressListener listener) {
		this.service = service;
		this.listener = listener;
	}

	@Override
	public void onProgress(long current, long total) {
		// A null listener makes progress reports a no-op.
		if (listener != null) {
			try {
				// Failures of the remote listener are swallowed, so the download itself continues.
				listener.processing(current, total);
			} catch (RemoteException e) {
			}
		}
	}
}
