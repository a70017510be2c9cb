/*
 * Reuses all of ListFileAdapter's binding and only swaps the row layout and the checked and
 * unchecked images, so grid cells must carry the same view ids as list rows.
 */
package cn.sybedor.android.filebrowser.adapter;

import android.content.Context;
import android.database.Cursor;

import cn.sybedor.android.fragment.ListCallbacks;
import cn.sybedor.android.fragment.NavigationCallbacks;
import cn.norvavio.livespace.R;

/** The cloud folder as a grid of icons with names. */
public class GridFileAdapter extends ListFileAdapter {

    public GridFileAdapter(ListCallbacks listCallbacks, NavigationCallbacks navigation, String account,
            Context context, Cursor cursor, boolean pickOnly) {
        super(listCallbacks, navigation, account, context, cursor, pickOnly);
    }

    @Override
    protected int getRowLayout() {
        // Must contain file_icon, file_multi_operation, file_checkbox and file_name, which binding
        // uses without null checks.
        return R.layout.file_browser_grid_item;
    }

    @Override
    protected int getCheckIcon(boolean checked) {
        return checked ? R.drawable.icon_checked_grid : R.drawable.icon_unchecked_grid;
    }
}
