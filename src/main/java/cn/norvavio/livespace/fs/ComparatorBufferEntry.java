package cn.norvavio.livespace.fs;

import java.util.Comparator;

/**
 * Orders older dates first. For equal dates, the larger size comes first.
 */
public class ComparatorBufferEntry implements Comparator<BufferEntry> {

	@Override
	public int compare(BufferEntry dir1, BufferEntry dir2) {
		// An entry with a null date sorts before an entry with a date.
		if(dir1.date == null)
			return dir2.date == null ? 0 : -1;
		else if(dir2.date == null)
			return 1;
		long d1 = dir1.date.getTime();
		long d2 = dir2.date.getTime();
		if(d1!=d2){
			return d1>d2?1:-1;
		}
		if(dir1.nTotalSize !=dir2.nTotalSize){
			return dir1.nTotalSize >dir2.nTotalSize?-1:1;
		}
		return 0;
	}

	
}
