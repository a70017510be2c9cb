/*
 * Plain holder for a buffered item's full path, total size and date, which ComparatorBufferEntry
 * orders by date, then size.
 */
package cn.norvavio.livespace.fs;

import java.util.Date;

public class BufferEntry {
	String strFullPath;
	long nTotalSize;
	Date date;
	public String getStrFullPath() {
		return strFullPath;
	}
	public void setStrFullPath(String strFullPath) {
		this.strFullPath = strFullPath;
	}
	public long getnTotalSize() {
		return nTotalSize;
	}
	public void setnTotalSize(long nTotalSize) {
		this.nTotalSize = nTotalSize;
	}
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}	
}
