/*
 * Toggles selection of one file when its row's check icon is clicked, swapping the icon on the
 * clicked view directly. In backup mode the icons are radio buttons, and selecting a file first
 * clears every other selection.
 */
package cn.sybedor.android.filebrowser.activity;

import android.view.View;
import android.widget.ImageView;

import cn.norvavio.livespace.R;

import java.io.File;

/*package*/class FileCheckListener implements View.OnClickListener {
    final FileListAdapter adapter;
    final File file;
    /*package*/ FileCheckListener(FileListAdapter adapter, File file) {
        this.adapter = adapter;
        this.file = file;
    }
    @Override
    public void onClick(View v) {
        boolean isBackup = adapter.activity.actionType.equals(ActionType.ACTION_BACKUP);
        if (adapter.activity.isFileSelected(file)) {
            ((ImageView) v)
                    .setImageResource(isBackup ? R.drawable.icon_radio_btn_unchecked
                            : R.drawable.icon_unchecked);
            adapter.activity.deselectFile(file);
        } else {
            ((ImageView) v)
                    .setImageResource(isBackup ? R.drawable.icon_radio_btn_checked
                            : R.drawable.icon_checked);
            // Clearing deselects the rest, and notifyDataSetChanged redraws the other rows so
            // their radio icons show unchecked, leaving a single selection.
            if (isBackup) {
                // clear selection
                adapter.activity.clearSelection();
                adapter.activity.fileAdapter.notifyDataSetChanged();
            }
            adapter.activity.selectFile(file);
        }
    }
}
