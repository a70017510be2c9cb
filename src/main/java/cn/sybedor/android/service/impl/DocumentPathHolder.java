/*
 * Both the zip and its folder are named by the path's hashCode under the account's document
 * directory.
 */
package cn.sybedor.android.service.impl;

import cn.sybedor.android.utils.FileUtils;

import java.io.File;

/**
 * Deletes the partly downloaded zip of a cancelled document view and its unzip folder.
 */
class DocumentPathHolder implements ActionCanceler {
	final KscFileOperService service;
	final String account;
	final String path;

	DocumentPathHolder(KscFileOperService service, String account, String path) {
		this.service = service;
		this.account = account;
		this.path = path;
	}

	@Override
	public void cancel() {
		File parent = service.getDocumentPath(account);
		// Without a document directory nothing is deleted.
		if (parent != null) {
			// For example, a path whose hashCode is 42 under /docs gives /docs/42.zip and the
			// folder /docs/42; a negative hash keeps its minus sign in the name.
			String base = parent.getAbsolutePath() + "/" + path.hashCode();
			FileUtils.deleteFile(new File(base + ".zip"));
			FileUtils.deleteRecursively(new File(base));
		}
	}
}
