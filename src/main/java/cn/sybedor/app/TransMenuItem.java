/*
 * A popup menu row that also carries one arbitrary object, set by the caller and read back when
 * the row is tapped; nothing here reads or copies it.
 */
package cn.sybedor.app;

import android.content.Context;

import cn.sybedor.widget.PopupMenuItem;

/**
 * A row of the transfer list's popup menu that carries the task it acts on.
 */
public class TransMenuItem extends PopupMenuItem {
    private Object data;

    public TransMenuItem(Context context, int iconRes, int titleRes, int actionId) {
        super(context, iconRes, titleRes, actionId);
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
