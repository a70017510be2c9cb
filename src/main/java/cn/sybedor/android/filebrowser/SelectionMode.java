/*
 * Two selection states: one item at a time, or several.
 */
package cn.sybedor.android.filebrowser;

public enum SelectionMode {
	NORMAL,
	MULTISELECT,
}
