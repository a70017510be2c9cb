/*
 * An ActionItem subclass that adds nothing; despite its name, it keeps no checked state.
 */
package cn.sybedor.widget;

/** A title bar item (see ActionItem). */
public class CheckableActionItem extends ActionItem {
    public CheckableActionItem() {
    }

    public CheckableActionItem(int id) {
        super(id);
    }
}
