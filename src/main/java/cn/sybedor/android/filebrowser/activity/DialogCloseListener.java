/*
 * Closes the dialog activity with RESULT_OK and no result data, unlike the confirm path, which may
 * attach a path.
 */
package cn.sybedor.android.filebrowser.activity;

import android.app.Activity;
import android.view.View;

/*package*/ class DialogCloseListener implements View.OnClickListener {
    final FileBrowserDialogActivity activity;
    /*package*/ DialogCloseListener(FileBrowserDialogActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
