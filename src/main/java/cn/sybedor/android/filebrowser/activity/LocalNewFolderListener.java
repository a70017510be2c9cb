/*
 * Creates a folder with the typed name inside the activity's current directory and moves into it
 * on success.
 */
package cn.sybedor.android.filebrowser.activity;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.norvavio.livespace.R;

import java.io.File;

/*package*/class LocalNewFolderListener implements DialogInterface.OnClickListener {
    final LocalFileBrowserActivity activity;
    final View view;
    /*package*/ LocalNewFolderListener(LocalFileBrowserActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EditText editText = (EditText) view.findViewById(R.id.new_folder_name);
        // Leading and trailing spaces are dropped, and a name of only spaces is treated as empty
        // and rejected with a message.
        String folderName = editText.getEditableText().toString().trim();
        if (TextUtils.isEmpty(folderName)) {
            activity.showMessage(activity.getString(
                    R.string.unavailable_new_folder_name));
        } else {
            File newFolder = new File(activity.currentDir, folderName);
            // mkdir returns false when the folder already exists, its parent is missing or it
            // cannot be written, and each of these cases shows the failure message with the name.
            if (newFolder.mkdir()) {
                activity.navigateTo(newFolder);
            } else {
                activity.showMessage(activity.getString(
                        R.string.new_folder_failed, newFolder.getName()));
            }
        }
    }
}
