/*
 * Holds a fixed folder path together with three resource ids for its title, description and icon,
 * all set once in the constructor.
 */
package cn.sybedor.android.filebrowser;

/** A special folder's path with its title, description and icon. */
class ActionType {
    final String path;
    final int titleRes;
    final int descRes;
    final int iconRes;

    ActionType(String path, int titleRes, int descRes, int iconRes) {
        this.path = path;
        this.titleRes = titleRes;
        this.descRes = descRes;
        this.iconRes = iconRes;
    }
}
