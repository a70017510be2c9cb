/*
 * Reads the name typed into the new-folder dialog and, when it is not blank, asks the dialog
 * activity to run operation 1003 with the current path and that name.
 */
package cn.sybedor.android.filebrowser.activity;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.norvavio.livespace.R;

/*package*/ class DialogNewFolderListener implements DialogInterface.OnClickListener {
    final FileBrowserDialogActivity activity;
    final View view;
    DialogNewFolderListener(FileBrowserDialogActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        EditText editText = (EditText) view.findViewById(R.id.new_folder_name);
        // The name is trimmed first, so "  docs " becomes "docs", and a name of only spaces counts
        // as empty and shows the error message.
        String folderName = editText.getEditableText().toString().trim();
        if (TextUtils.isEmpty(folderName)) {
            activity.showMessage(activity.getString(R.string.unavailable_new_folder_name));
        } else {
            activity.performOperation(1003,
                    new Object[] {activity.currentPath, folderName});
        }
    }
}
