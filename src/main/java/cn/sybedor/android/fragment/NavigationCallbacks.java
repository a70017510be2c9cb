/*
 * Only the mode must be provided. By default every row is enabled and none is selected.
 */
package cn.sybedor.android.fragment;

import cn.sybedor.android.filebrowser.SelectionMode;

/** What a file list adapter asks its screen about selection: the mode and the selected paths. */
public interface NavigationCallbacks {
    SelectionMode getDisplayMode();

    default boolean isEnabledAt(int position) {
        return true;
    }

    default boolean isSelected(String path) {
        return false;
    }
}
