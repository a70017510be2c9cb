/*
 * Adds the search type, swipe permission and title-bar contents to SearchTextCallback; the item
 * lists are raw ArrayLists, so callers cast each element themselves.
 */
package cn.sybedor.android.fragment;

import java.util.ArrayList;

import cn.sybedor.widget.ActionItem;

/** A fragment with its own title bar: its items and what its host hands it. */
public interface FragmentCallback extends SearchTextCallback {
    void setSearchType(int type);

    boolean canSwipe(boolean swipeUp);

    void onLeftActionClick(ActionItem item);

    ActionItem getLeftActionItem();

    ActionItem getRightActionItem();

    boolean isCheckable();

    boolean isEditable();

    ArrayList getLeftItems();

    ArrayList getRightItems();

    ArrayList getMenuItems();

    ArrayList getTitleItems();
}
