/*
 * Implementers provide getSelectMode, and the default getDisplayMode returns it. Both names give
 * the same mode unless getDisplayMode is overridden.
 */
package cn.sybedor.android.fragment;

import cn.sybedor.android.filebrowser.SelectionMode;

/** The selection callbacks of a cloud file browser fragment. */
public interface SelectionCallback extends NavigationCallbacks {
    SelectionMode getSelectMode();

    @Override
    default SelectionMode getDisplayMode() {
        return getSelectMode();
    }
}
