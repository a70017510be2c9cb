/*
 * Lazily created single shared instance holding a copy of the last selected items and a
 * multi-select flag; setSelection replaces both, and getSelectedItems returns the held list
 * itself.
 */
package cn.sybedor.android.filebrowser;

import java.util.ArrayList;

public class SelectionHolder {
	private ArrayList selectedItems;
	private boolean multiSelect;
	private static SelectionHolder instance;

	private SelectionHolder(){
		selectedItems = new ArrayList();
	}
	
	public static SelectionHolder getInstance(){
		if(instance==null){
			instance = new SelectionHolder();
		}
		return instance;
	}
	
	public void setSelection(ArrayList items, boolean multiSelect) {
		selectedItems.clear();
		selectedItems = new ArrayList(items);
		this.multiSelect = multiSelect;
	}

	public ArrayList getSelectedItems() {
		return selectedItems;
	}

	public boolean hasSelection() {
		if (selectedItems.size() > 0) {
			return true;
		}
		return false;
	}
}
