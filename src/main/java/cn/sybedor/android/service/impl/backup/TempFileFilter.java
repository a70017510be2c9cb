/*
 * File filter that rejects hidden and temporary file names.
 */
package cn.sybedor.android.service.impl.backup;

import java.io.File;
import java.io.FileFilter;

class TempFileFilter implements FileFilter {

	final BakConfigManager manager;
	
	TempFileFilter(BakConfigManager manager) {
		this.manager = manager;
	}
	
	@Override
	public boolean accept(File pathname) {
		// The pattern must match the whole name, so ".nomedia" and "a.tmp" are rejected while
		// "a.tmp.bak" is accepted.
		return !pathname.getName().matches("(\\..*|.*\\.tmp)");
	}

}
