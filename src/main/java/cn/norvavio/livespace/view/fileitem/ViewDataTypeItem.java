/*
 * Reads only the stored view type, defaulting to -1 when absent, and never writes anything.
 */
package cn.norvavio.livespace.view.fileitem;

import android.content.SharedPreferences;

public class ViewDataTypeItem  extends ViewDataItemBase
{
	
	public ViewDataTypeItem()
	{
		type = 0;
	}
	
	public void persistSave(SharedPreferences prefers)
	{
		return;
	}
	
	public void persistLoad(SharedPreferences prefers) 
	{
		type = prefers.getInt(String.valueOf(0), -1);
	}
	
}
