/*
 * Adds an integer view type to the file record, stored under the key "0" before the base fields.
 */
package cn.norvavio.livespace.view.fileitem;

import android.content.SharedPreferences;

public class ViewDataItemBase extends FileItem
{
	public int type = 0;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	@Override
	public void persistSave(SharedPreferences prefers)
	{
		SharedPreferences.Editor editor = prefers.edit();
		editor.putInt(String.valueOf(0), type);
		editor.commit();
		
		super.persistSave( prefers);
	}
	
	@Override
	public void persistLoad(SharedPreferences prefers) 
	{
		// A missing key reads as 0, the same as VIEW_TYPE_INVALID.
		type = prefers.getInt(String.valueOf(0), 0);
		
		super.persistLoad(prefers);
	}
	
}
