/*
 * Base record for a file shown in the views: name, identifier and timestamp, with methods that
 * write them to and read them from SharedPreferences under fixed keys. Subclasses override
 * persistSave and persistLoad, handle their own keys and then call up to these methods, so every
 * level shares one preferences object. The VIEW_TYPE constants are the type codes that the
 * view-data subclasses store and compare against.
 */
package cn.norvavio.livespace.view.fileitem;

import android.content.SharedPreferences;

import cn.norvavio.livespace.util.StringUtil;

import java.util.Date;

public class FileItem
{
	
	private static final String KEY_FILENAME = "fileName";
	private static final String KEY_DATE = "date";
	private static final String KEY_FILEID = "fileID";
	
	 public static final int VIEW_TYPE_VIEW_MASK = 0x100;
	 
	 public static final int VIEW_TYPE_INVALID = 0;
	 
	 public static final int VIEW_TYPE_FILE_LIST = 1;
	 
	 public static final int VIEW_TYPE_PICTURE = 2;
	 
	 public static final int VIEW_TYPE_FILE_CONTENT = 3;
	 
	 /**
	  * 0x103 is the mask 0x100 combined with the file-content code 3.
	  */
	 public static final int VIEW_TYPE_UPLOAD = 0x103;
	 
	 public String fileName;
	 public Date date;               
	 public String fileID;
	 
	 
	 public String getFileName() {
		 return fileName;
	 }
	 
	 public FileItem()
	 {
		 init();
	 }
	 
	 public void init()
	 {
		 fileName = "";
		 date = new Date();
		 fileID = "";
	 }
	 
	 public void dealloc()
	 {
		 fileName = null;
		 date = null;
		 fileID = null;
	 }
	 
	 
	 public void persistLoad(SharedPreferences prefers)
	 {
		 fileName = prefers.getString(KEY_FILENAME, "");
		 // The date is stored as milliseconds since the epoch; a missing key gives 0, the epoch
		 // itself.
		 date = new Date(prefers.getLong(KEY_DATE, 0));
		 fileID = prefers.getString(KEY_FILEID, "");

	 }
	 
	 public void persistSave(SharedPreferences prefers)
	 {
		 
		 SharedPreferences.Editor editor = prefers.edit();
		 editor.putString(KEY_FILENAME, fileName);
		 // date must be non-null here, so saving after dealloc fails.
		 editor.putLong(KEY_DATE, date.getTime());
		 editor.putString(KEY_FILEID, fileID);
		 editor.commit();
	 }
	 
	 public String shortName()
	 {
			return StringUtil.getNamePart(fileName);
	 }
	 
	 

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getFileID() {
		return fileID;
	}

	public void setFileID(String fileID) {
		this.fileID = fileID;
	}
}
