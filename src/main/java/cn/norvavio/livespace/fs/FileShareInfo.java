/*
 * Holds the ShareInfo sharers of one file; the setter replaces the list reference.
 */
package cn.norvavio.livespace.fs;

import java.util.ArrayList;
import java.util.List;

public class FileShareInfo {
	List<ShareInfo> sharers = new ArrayList<ShareInfo>();

	public List<ShareInfo> getSharers() {
		return sharers;
	}

	public void setSharers(List<ShareInfo> sharers) {
		this.sharers = sharers;
	}
}
