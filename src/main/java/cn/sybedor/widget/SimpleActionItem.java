/*
 * An ActionItem subclass with no behaviour of its own; it adds only constructors.
 */
package cn.sybedor.widget;

/** A title bar item (see ActionItem). */
public class SimpleActionItem extends ActionItem {
    public SimpleActionItem() {
    }

    public SimpleActionItem(int id) {
        super(id);
    }
}
