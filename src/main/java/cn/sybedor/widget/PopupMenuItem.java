/*
 * An ActionItem with a fixed icon resource and a label set as text at construction. The text comes
 * from a resource through the given context or is passed directly, so the item never falls back to
 * the id's default label.
 */
package cn.sybedor.widget;

import android.content.Context;

/** One row of an ActionMenuPopup: an icon, a label and the id handed to the listener. */
public class PopupMenuItem extends ActionItem {
    private final int iconRes;

    public PopupMenuItem(Context context, int iconRes, int titleRes, int id) {
        super(id);
        this.iconRes = iconRes;
        setTitleText(context.getString(titleRes));
    }

    /**
     * TitleBar uses this form, with the row's index as the id and 0 as the icon.
     */
    public PopupMenuItem(int iconRes, String title, int id) {
        super(id);
        this.iconRes = iconRes;
        setTitleText(title);
    }

    public int getIconRes() {
        return iconRes;
    }
}
