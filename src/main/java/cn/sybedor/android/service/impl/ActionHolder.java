/*
 * Groups a queued file action's callback, progress listener and canceler with its
 * KscFileOperService. The constructor leaves the three fields null, to be filled in afterwards.
 */
package cn.sybedor.android.service.impl;

import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.IProgressListener;

/**
 * What a queued document view carries besides its data: the callback, the progress listener
 * and the canceler.
 */
class ActionHolder {
	final KscFileOperService service;
	ICallback callback;
	IProgressListener progress;
	ActionCanceler canceler;

	ActionHolder(KscFileOperService service) {
		this.service = service;
	}
}
