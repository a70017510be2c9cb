/*
 * Opens the dialog activity with action "upload" for a result under request code 1000; the flag is
 * true when no file is selected, for example 0 selected files gives true.
 */
package cn.sybedor.android.filebrowser.activity;

import android.content.Intent;
import android.view.View;

/*package*/ class UploadStartListener implements View.OnClickListener {
    final LocalFileBrowserActivity activity;
    /*package*/ UploadStartListener(LocalFileBrowserActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, FileBrowserDialogActivity.class);
        intent.setAction("upload");
        intent.putExtra("is_select_upload_destination", 
                activity.getSelectedFiles().size() == 0);
        activity.startActivityForResult(intent, 1000);
    }
}
