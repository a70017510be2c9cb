/*
 * Keeps the state of a file list view: the active cell in the left view and the scroll offsets of
 * the left and right views. On save it forces its type to the file-list code and packs each offset
 * into one long. On load it reads the base fields first and then unpacks the offsets.
 */
package cn.norvavio.livespace.view.fileitem;

import android.content.SharedPreferences;
import android.graphics.Point;

import cn.norvavio.livespace.fs.KSLog;

public class ViewDataListItem extends ViewDataItemBase
{

	
	int leftViewActiveCellIndex;
	Point leftViewOffset;
	Point rightViewOffset;
	
	public ViewDataListItem()
	{
		type = VIEW_TYPE_FILE_LIST;
		leftViewActiveCellIndex = 0;
		leftViewOffset = new Point(0, 0);
		rightViewOffset = new Point(0, 0);
	}
	
	public void persistSave(SharedPreferences prefers)
	{
		
		if( type == FileItem.VIEW_TYPE_FILE_LIST)
		{
			
			KSLog.d(this.toString(), "validate ViewDataListItemType");
		}
		// Setting this before super.persistSave makes the saved type the file-list code, whatever
		// it held before.
		type = VIEW_TYPE_FILE_LIST;
		
		SharedPreferences.Editor editor = prefers.edit();
		editor.putInt("leftViewActiveCellIndex", leftViewActiveCellIndex);
	
		// x in the high 32 bits, y in the low 32 bits
		long longValue = leftViewOffset.x; 
		// Masking y to 32 bits keeps a negative y from sign-extending over x. Example: x = 1, y =
		// -1 gives 0x00000001FFFFFFFF.
		longValue = longValue << 32 | (leftViewOffset.y & 0xffffffffL);
		editor.putLong("leftViewOffset", longValue);
		
		longValue = rightViewOffset.x; 
		longValue = (longValue << 32 | (rightViewOffset.y & 0xffffffffL));
		editor.putLong("rightViewOffset", longValue);
		
		editor.commit();

		
		super.persistSave( prefers);
	}
	
	public void persistLoad(SharedPreferences prefers) 
	{
		super.persistLoad(prefers);
		if( type == FileItem.VIEW_TYPE_FILE_LIST)
		{
			KSLog.d(this.toString(), "validate ViewDataListItemType");
		}
		// Loaded data is treated as a file list whatever type was stored.
		type = VIEW_TYPE_FILE_LIST;
		
		leftViewActiveCellIndex = prefers.getInt("leftViewActiveCellIndex", 0);
		long longValue = prefers.getLong("leftViewOffset", 0);
		// The arithmetic shift brings x back with its sign, and the int cast keeps the low 32
		// bits, which restores y: 0x00000001FFFFFFFF gives (1, -1).
		leftViewOffset = new Point((int)(longValue>>32), (int)(longValue& 0xffffffff));
		
		longValue = prefers.getLong("rightViewOffset", 0);
		rightViewOffset = new Point((int)(longValue>>32), (int)(longValue &0xffffffff));
	}
	
	
	public int getLeftViewActiveCellIndex() {
		return leftViewActiveCellIndex;
	}

	public void setLeftViewActiveCellIndex(int leftViewActiveCellIndex) {
		this.leftViewActiveCellIndex = leftViewActiveCellIndex;
	}

	public Point getLeftViewOffset() {
		return leftViewOffset;
	}

	public void setLeftViewOffset(Point leftViewOffset) {
		this.leftViewOffset = leftViewOffset;
	}

	public Point getRightViewOffset() {
		return rightViewOffset;
	}

	public void setRightViewOffset(Point rightViewOffset) {
		this.rightViewOffset = rightViewOffset;
	}
}
