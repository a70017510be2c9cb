/*
 * Asks the content provider to run its "rebuild" call, with no argument and no extras, through the
 * service's resolver.
 */
package cn.sybedor.android.service.impl.fileinfo;

import cn.sybedor.android.provider.KssProvider;

class RebuildRunnable implements Runnable {
	final KscFileInfoService service;

	RebuildRunnable(KscFileInfoService service) {
		this.service = service;
	}

	@Override
	public void run() {
		KssProvider.callProvider(service.mResolver, KssProvider.getContentUri(),
				"rebuild", null, null);
	}
}
