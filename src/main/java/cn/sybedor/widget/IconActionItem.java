/*
 * An ActionItem whose label becomes an ellipsis while the refreshing flag is set. TitleBar shows
 * the change only when its refresh() reads the titles again.
 */
package cn.sybedor.widget;

/** A title bar item shown by its icon, which can say that a refresh is running. */
public class IconActionItem extends ActionItem {
    private boolean refreshing;

    public IconActionItem(int id) {
        super(id);
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    /** While refreshing the label says so. */
    @Override
    public String getTitle() {
        return refreshing ? "\u2026" : super.getTitle();
    }
}
