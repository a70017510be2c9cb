/*
 * SybedorTabActivity implements this and finds the tab's button by the same tag string.
 */
package cn.sybedor.android.fragment;

import android.graphics.drawable.Drawable;

/** The activity holding the tabs: a tab's fragment may change its tab's icon. */
public interface TabHost {
    void updateTabIcon(String tag, Drawable icon);
}
