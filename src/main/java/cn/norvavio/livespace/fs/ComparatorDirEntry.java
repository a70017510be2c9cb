/*
 * Orders DirEntry objects by the natural String order of their fileId.
 */
package cn.norvavio.livespace.fs;

import java.util.Comparator;

public class ComparatorDirEntry implements Comparator<DirEntry> {
	@Override
	public int compare(DirEntry dir1, DirEntry dir2) {
		int flag = (dir1.fileId).compareTo(dir2.fileId);
		return flag;
	}
}
