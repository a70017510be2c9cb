/*
 * Binds each cursor row, wrapped as a KssFile, onto the FileViewHolder that createView cached in
 * the row's tag. Folder rows (type 0) take special-folder names and icons and show a file count;
 * files show a size and an icon picked by extension. NavigationCallbacks supplies the display mode
 * and selection state on every bind, so redrawing the list after either changes updates the check
 * marks. Subclasses change only the layout and the check images.
 */
package cn.sybedor.android.filebrowser.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sybedor.android.adapter.BaseCursorAdapter;
import cn.sybedor.android.filebrowser.FileIcons;
import cn.sybedor.android.filebrowser.FileViewHolder;
import cn.sybedor.android.filebrowser.SelectionMode;
import cn.sybedor.android.filebrowser.SpecialFolders;
import cn.sybedor.android.fragment.ListCallbacks;
import cn.sybedor.android.fragment.NavigationCallbacks;
import cn.sybedor.android.provider.KssFile;
import cn.sybedor.android.utils.StorageUtils;
import cn.norvavio.livespace.R;

/**
 * The rows of a cloud folder: icon, name, size or count, time, the menu button (handed to the
 * screen's bindFile) and, in multi-select, the check mark. A folder picker (pickOnly) shows
 * neither button nor check mark.
 */
public class ListFileAdapter extends BaseCursorAdapter {
    protected final ListCallbacks listCallbacks;
    protected final NavigationCallbacks navigation;
    protected final String account;
    protected final boolean pickOnly;
    private Bundle extraInfo;
    private String searchText;
    private boolean busy;

    public ListFileAdapter(ListCallbacks listCallbacks, NavigationCallbacks navigation, String account,
            Context context, Cursor cursor, boolean pickOnly) {
        super(context, cursor);
        this.listCallbacks = listCallbacks;
        this.navigation = navigation;
        this.account = account;
        this.pickOnly = pickOnly;
    }

    /**
     * Overridden by GridFileAdapter; whatever layout it returns must hold the ids createView looks
     * up.
     */
    protected int getRowLayout() {
        return R.layout.file_browser_list_item;
    }

    protected int getCheckIcon(boolean checked) {
        return checked ? R.drawable.icon_checked : R.drawable.icon_unchecked;
    }

    @Override
    protected View createView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated against the parent but not attached, so the list can add it itself with the
        // parent's layout params.
        View view = LayoutInflater.from(context).inflate(getRowLayout(), parent, false);
        FileViewHolder holder = new FileViewHolder();
        holder.icon = (ImageView) view.findViewById(R.id.file_icon);
        holder.multiOperation = (ImageView) view.findViewById(R.id.file_multi_operation);
        holder.checkBox = (ImageView) view.findViewById(R.id.file_checkbox);
        holder.nameView = (TextView) view.findViewById(R.id.file_name);
        holder.countView = (TextView) view.findViewById(R.id.file_count);
        holder.sizeView = (TextView) view.findViewById(R.id.file_size);
        holder.modifiedView = (TextView) view.findViewById(R.id.modified_time);
        view.setTag(holder);
        return view;
    }

    @Override
    protected void bindItemView(final View view, Context context, Cursor cursor) {
        FileViewHolder holder = (FileViewHolder) view.getTag();
        final KssFile file = new KssFile(cursor);
        String path = file.getPath();
        // Type 0 marks a folder; any other value is treated as a file.
        boolean folder = file.getInt("type") == 0;
        String name = file.getString("name");
        // Special folders get a fixed display name instead of their stored one; ordinary folders
        // and all files show the name column.
        holder.nameView.setText(folder && SpecialFolders.isSpecialFolder(path)
                ? SpecialFolders.getDisplayName(path) : name);
        holder.icon.setImageResource(folder ? SpecialFolders.getIconResource(path)
                : FileIcons.getIconResource(StorageUtils.getExtension(name)));
        // Optional views: a layout without them simply skips these fields.
        if (holder.sizeView != null) {
            holder.sizeView.setText(folder ? "" : StorageUtils.formatSize(file.getLong("size")));
        }
        if (holder.countView != null) {
            holder.countView.setText(folder ? String.valueOf(file.getInt("file_count")) : "");
        }
        if (holder.modifiedView != null) {
            long modified = file.getLong("modify_time");
            // modify_time is in seconds, hence the multiplication for a millisecond date, e.g. 60
            // becomes 60000; zero shows an empty label instead of a date.
            holder.modifiedView.setText(modified == 0 ? "" : StorageUtils.formatDate(context, modified * 1000));
        }
        // The mode is read from navigation on every bind, not cached, so rows show the mode of the
        // last redraw.
        boolean selecting = !pickOnly && navigation.getDisplayMode() == SelectionMode.MULTISELECT;
        holder.checkBox.setVisibility(selecting ? View.VISIBLE : View.GONE);
        // Set even while hidden; selection is looked up by path, so a path stays checked across
        // cursor reloads.
        holder.checkBox.setImageResource(getCheckIcon(navigation.isSelected(path)));
        holder.multiOperation.setVisibility(pickOnly || selecting ? View.GONE : View.VISIBLE);
        // A new listener per bind captures this row's KssFile, so a recycled view always reports
        // the file it shows now.
        holder.multiOperation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listCallbacks.bindFile(v, file);
            }
        });
    }

    public void setCursor(Cursor cursor) {
        // Swaps the cursor through BaseCursorAdapter.replaceCursor; what happens to the old cursor
        // is decided there.
        replaceCursor(cursor);
    }

    public Cursor getCurrentCursor() {
        return getCursor();
    }

    public void setExtraInfo(Bundle extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getSearchText() {
        return searchText;
    }

    /** While the list scrolls, rows skip work that can wait. */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }
}
