/*
 * Opens the tapped entry through navigateTo, reading it from the activity's fileList at the
 * clicked position, so that list must stay aligned with what the adapter shows.
 */
package cn.sybedor.android.filebrowser.activity;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;

/*package*/ class FolderItemClickListener implements AdapterView.OnItemClickListener {
    final LocalFileBrowserActivity activity;
    /*package*/ FolderItemClickListener(LocalFileBrowserActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onItemClick(AdapterView< ? > parent, View view, int position, long id) {
        activity.navigateTo((File) activity.fileList.get(position));
    }
}
