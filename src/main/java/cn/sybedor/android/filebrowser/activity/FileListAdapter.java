/*
 * Builds each row of the local file list from the activity's file list. A row shows an icon, the
 * name, the modification date, the size for files, the entry count for folders, and a check icon
 * that follows the activity's selection and action type. Clicks on that icon go to a
 * FileCheckListener made for the row's file.
 */
package cn.sybedor.android.filebrowser.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sybedor.android.filebrowser.FileIcons;
import cn.sybedor.android.filebrowser.FileViewHolder;
import cn.sybedor.android.utils.StorageUtils;
import cn.norvavio.livespace.R;

import java.io.File;
import java.util.List;

// The ArrayAdapter for list of file in current folder
/*package*/class FileListAdapter extends ArrayAdapter<File> {
    /**
     * Sets icons for entries that are not folders; created once from the constructor's context.
     */
    FileIcons thumbnailLoader;

    /**
     * The same list is handed to ArrayAdapter, so positions here match the adapter's, and changes
     * to the list show after notifyDataSetChanged.
     */
    private List<File> items;
    final LocalFileBrowserActivity activity;

    public FileListAdapter(LocalFileBrowserActivity activity_, Context context, int textViewResourceId,
            List<File> objects) {
        super(context, textViewResourceId, objects);
        activity = activity_;
        items = objects;
        this.thumbnailLoader = new FileIcons(context);
    }

    @Override
    public View getView(int position, View convertView,
            ViewGroup parent) {
        View view;
        FileViewHolder holder;
        // A new row is inflated once and its views are cached in a FileViewHolder tag. The
        // extra-operation icon is hidden and the check icon shown only at this point; recycled
        // rows reuse the holder.
        if (convertView == null) {
            view = activity.inflater.inflate(R.layout.file_browser_list_item, null);
            holder = new FileViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.file_icon);
            holder.multiOperation = (ImageView) view.findViewById(R.id.file_multi_operation);
            holder.multiOperation.setVisibility(View.GONE);
            holder.checkBox = (ImageView) view.findViewById(R.id.file_checkbox);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.nameView = (TextView) view.findViewById(R.id.file_name);
            holder.countView = (TextView) view.findViewById(R.id.file_count);
            holder.sizeView = (TextView) view.findViewById(R.id.file_size);
            holder.modifiedView = (TextView) view.findViewById(R.id.modified_time);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (FileViewHolder) view.getTag();
        }
        File file = items.get(position);
        boolean selected = activity.isFileSelected(file);
        if (file.isDirectory()) {
            holder.icon.setImageResource(R.drawable.icon_file_folder);
        } else {
            thumbnailLoader.setFileIcon(file, holder.icon);
        }

        // Download mode hides the check icon, backup mode shows radio icons, and upload shows
        // checkboxes.
        if (activity.actionType.equals(ActionType.ACTION_DOWNLOAD)) {
            holder.checkBox.setVisibility(View.GONE);
        } else if (activity.actionType.equals(ActionType.ACTION_BACKUP)) {
            holder.checkBox
                    .setImageResource(selected ? R.drawable.icon_radio_btn_checked
                            : R.drawable.icon_radio_btn_unchecked);
        } else {
            holder.checkBox.setImageResource(selected ? R.drawable.icon_checked
                    : R.drawable.icon_unchecked);
        }
        holder.nameView.setText(file.getName());
        holder.modifiedView.setText(StorageUtils.formatDate(activity, file
                .lastModified()));
        holder.sizeView.setText(file.isDirectory() ? "" : StorageUtils
                .formatSize(file.length()));
        // A folder with three entries passing uploadFilter shows "(3)"; when listFiles returns
        // null, as for an unreadable folder, the count stays blank.
        holder.countView
                .setText(file.isDirectory()
                        && file.listFiles(activity.uploadFilter) != null ? "("
                        + file.listFiles(activity.uploadFilter).length + ")"
                        : "");
        // A new listener is set on every bind, so a recycled row's icon always acts on the file it
        // now shows.
        holder.checkBox.setOnClickListener(new FileCheckListener(this, file));
        return view;
    }
}
