/*
 * An ActionItem with only an id constructor, so TitleBar.obtainItem can't create it reflectively.
 */
package cn.sybedor.widget;

/** A title bar item (see ActionItem). */
public class ActionRequest extends ActionItem {
    public ActionRequest(int id) {
        super(id);
    }
}
