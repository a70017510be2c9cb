/*
 * Holds the view state for one opened picture or file: the loaded content object, a reference
 * count and load status flags, on top of the typed file record. Saving and loading add no keys of
 * their own; they defer to the base classes and log when the type is a content type.
 */
package cn.norvavio.livespace.view.fileitem;

import android.content.SharedPreferences;
import android.graphics.Bitmap;

import cn.norvavio.livespace.fs.KSLog;

public class ViewDataContentItem extends ViewDataItemBase
{

	public Object viewObject;
	
	public int refCount;
	
	public boolean isLoadingFile;
	
	public boolean isSucceeded;
	
	public boolean isOutOfDate;
	
	public ViewDataContentItem()
	{
		viewObject = null;
		refCount = 0;
		isLoadingFile = true;
		isSucceeded = false;
		isOutOfDate = false;
	}
	
	public void persistSave(SharedPreferences prefers)
	{
		
		super.persistSave( prefers);
	
		if( type == FileItem.VIEW_TYPE_FILE_CONTENT ||
				type == FileItem.VIEW_TYPE_PICTURE)
		{
			
			KSLog.d(this.toString(), "validate ViewDataContentType");
		}
		
	}
	
	
	public void persistLoad(SharedPreferences prefers)
	{
		super.persistLoad(prefers);
		
		if( type == FileItem.VIEW_TYPE_FILE_CONTENT ||
		type == FileItem.VIEW_TYPE_PICTURE)
		{
			KSLog.d(this.toString(), "validate ViewDataContentType");
		}

	}
	
	
	public void dealloc()
	{
		// A Bitmap is recycled to release its pixel memory, so nothing may draw it after this
		// call.
		if(viewObject instanceof Bitmap)
		{
			((Bitmap) viewObject).recycle();
		}
		viewObject = null;
	}
	
}
