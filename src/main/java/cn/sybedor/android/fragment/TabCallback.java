/*
 * The host calls onPathChanged with a path from its intent. onBackPressed returns true when the
 * tab used the back press itself.
 */
package cn.sybedor.android.fragment;

/** A tab's fragment, as its host activity talks to it. */
public interface TabCallback {
    void onPathChanged(String path);

    boolean onBackPressed();
}
