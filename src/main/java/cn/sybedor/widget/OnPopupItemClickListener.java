/*
 * Callback for a tapped popup row; it is called after the popup has begun dismissing.
 */
package cn.sybedor.widget;

/** Told which row of an ActionMenuPopup was tapped. */
public interface OnPopupItemClickListener {
    void onPopupItemClick(PopupMenuItem item);
}
