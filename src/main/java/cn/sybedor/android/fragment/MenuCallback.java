/*
 * Has one method: the fragment returns the FileBrowserCallback that its title bar items call.
 */
package cn.sybedor.android.fragment;

/** A fragment whose title bar items act on a file browser. */
public interface MenuCallback {
    FileBrowserCallback getCallback();
}
