/*
 * Generic over the row's file type. A screen has to bind the row, and by default no path is
 * hidden.
 */
package cn.sybedor.android.fragment;

import android.view.View;

/** What a file list adapter asks its screen about a row: the row's menu button, hidden paths. */
public interface ListCallbacks<T> {
    void bindFile(View view, T file);

    default boolean isHiddenPath(String path) {
        return false;
    }
}
