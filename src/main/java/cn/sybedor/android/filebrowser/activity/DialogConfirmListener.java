/*
 * Confirms the dialog. For the "send" operation it hands the current path and the chosen paths to
 * operation 1002; for any other operation it returns the current path to the caller as
 * "path_move_to". The activity finishes in every case.
 */
package cn.sybedor.android.filebrowser.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cn.norvavio.livespace.R;

import java.util.ArrayList;

/*package*/ class DialogConfirmListener implements View.OnClickListener {
    final FileBrowserDialogActivity activity;
    /*package*/ DialogConfirmListener(FileBrowserDialogActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        if (activity.operation.equals("send")) {
            ArrayList<String> list = activity.getSharedPaths();
            // With nothing selected the message is shown, but the activity still finishes below
            // without running the operation.
            if (list.size() == 0) {
                activity.showMessage(activity.getString(R.string.upload_file_path_illegal));
            } else {
                String paths[] = new String[list.size()];
                for (int i = 0; i < paths.length; i ++)
                    paths[i] = list.get(i);
                activity.performOperation(1002,
                        new Object[] {activity.currentPath, paths});
            }
        } else {
            final Intent data = new Intent();
            data.putExtra("path_move_to", activity.currentPath);
            activity.setResult(Activity.RESULT_OK, data);
        }
        activity.finish();
    }
}
