/*
 * A DirEntry that also carries sharers, so the shared-listing parser can reuse one scratch
 * instance.
 */
package cn.norvavio.livespace.fs;

import java.util.ArrayList;

public class SharedDirEntry extends DirEntry {
	public ArrayList<ShareInfo> sharers = new ArrayList<ShareInfo>();

	public void addSharer(ShareInfo si) {
		sharers.add(si);
	}

	@Override
	public void reset() {
		super.reset();
		// Keeps one file's sharers from carrying over to the next.
		sharers.clear();
	}

	@Override
	public SharedDirEntry copy() {
		SharedDirEntry copy = new SharedDirEntry();
		copy.parent = this.parent;
		copy.name = this.name;
		copy.fileId = this.fileId;
		copy.type = this.type;
		copy.size = this.size;
		copy.sha1 = this.sha1;
		copy.modifyTime = this.modifyTime;

		// Each ShareInfo is copied, so the stored copies survive a later reset.
		for (ShareInfo si : sharers) {
			copy.sharers.add(si.copy());
		}
		return copy;
	}

}
