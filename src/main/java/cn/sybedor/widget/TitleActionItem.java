/*
 * An ActionItem subclass with no behaviour of its own; it adds only constructors.
 */
package cn.sybedor.widget;

/** A title bar item (see ActionItem). */
public class TitleActionItem extends ActionItem {
    public TitleActionItem() {
    }

    public TitleActionItem(int id) {
        super(id);
    }
}
