/*
 * Records a viewed file together with the names of the parent folders leading to it, and persists
 * that list as one comma-joined string next to the base file fields. initWithViewData copies the
 * base fields from a picture or file-content view item; any other type leaves the record unchanged
 * and returns false.
 */
package cn.norvavio.livespace.view.fileitem;

import android.content.SharedPreferences;

import cn.norvavio.livespace.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class FileHistoryItem extends FileItem
{
	
	
	private List<String> parents;
	private static final String KEY_PARENT = "parents";
	
	public void persistSave(SharedPreferences prefers)
	{
		// With no list set, nothing is written under this key, so a value saved earlier stays in
		// the preferences.
		if(parents != null)
		{
			String saveKeys[] = parents.toArray(new String[parents.size()]);
			
			SharedPreferences.Editor editor = prefers.edit();
			String mergedParent = StringUtil.mergeString(saveKeys, ",");
			editor.putString(KEY_PARENT, mergedParent);
			editor.commit();
		}

		super.persistSave(prefers);
	}
	
	public void persistLoad(SharedPreferences prefers) 
	{
		String retrieveString = prefers.getString(KEY_PARENT, "");
		String[] resName = StringUtil.splitString(retrieveString, ",");	
		
		// The list is rebuilt on each load, dropping whatever list was held before.
		parents = new ArrayList<String>();
		for(String parName : resName)
		{
			parents.add(parName);
		}
		super.persistLoad(prefers);
	}
	
	
	
	public boolean initWithViewData(ViewDataContentItem viewDataRef, List<String> parentFolders)
	{
		
		boolean success = false;
		
		switch(viewDataRef.type)
		{
			case FileItem.VIEW_TYPE_PICTURE:
			case FileItem.VIEW_TYPE_FILE_CONTENT:
			{
				fileName = viewDataRef.fileName;
				fileID = viewDataRef.fileID;
				date = viewDataRef.date;
				// The caller's list is kept by reference, so later changes to it show up here.
				parents = parentFolders;
				
				success = true;
			}break;
		}
		
		return success;
	}
	public List<String> getParents() {
		return parents;
	}

	public void setParents(List<String> parents) {
		this.parents = parents;
	}
}
