/*
 * Adapters pass the tapped view and the row's file, typed only as Object.
 */
package cn.sybedor.android.fragment;

import android.view.View;

/** A cloud file browser as its adapters see it. */
public interface FileBrowserCallback {
    void bindFile(View view, Object file);
}
