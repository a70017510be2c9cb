/*
 * An ActionItem subclass with no behaviour of its own; it adds only constructors.
 */
package cn.sybedor.widget;

/** A title bar item (see ActionItem). */
public class ActionItem2 extends ActionItem {
    public ActionItem2() {
    }

    public ActionItem2(int id) {
        super(id);
    }
}
