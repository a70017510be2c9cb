/*
 * Acts on the positive button according to fragment.dialogId. Dialogs that ask for a name read it
 * from an EditText in currentDialog, then the matching fileOperator call runs with the selected
 * path, the current folder or the saved operationData. An invalid name shows a toast and nothing
 * else runs.
 */
package cn.sybedor.android.fragment;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import cn.sybedor.android.utils.FileUtils;
import cn.norvavio.livespace.R;

import java.io.File;

/** The positive button of the fragment's dialogs, by the id of the dialog shown last. */
class DialogConfirmListener implements DialogInterface.OnClickListener {
    final FileBrowserBaseFragment fragment;

    DialogConfirmListener(FileBrowserBaseFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * An absent view gives an empty string, which callers treat as no input; the text is trimmed,
     * so spaces alone count as empty.
     */
    private String text(int viewId) {
        EditText edit = (EditText) fragment.currentDialog.findViewById(viewId);
        return edit == null ? "" : edit.getText().toString().trim();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FileBrowserBaseFragment f = fragment;
        String path = f.getFirstSelectedPath();
        switch (f.dialogId) {
            // New folder: after the waiting dialog is shown, it is created in the current folder
            // under the entered name.
            case 1: {
                String name = text(R.id.new_folder_name);
                if (TextUtils.isEmpty(name)) {
                    f.showToast(f.getString(R.string.unavailable_new_folder_name));
                } else {
                    f.showWaitingDialog(R.string.operation_new_folder_creating);
                    f.fileOperator.mkdirs(f.getCurrentDir(), name, true);
                }
                break;
            }
            case 2:
                f.setOperationType(0);
                f.startOpenTask(0, path);
                break;
            case 3:
                // Handed to the fragment's handler as message 304 instead of being handled here.
                f.uiHandler.sendEmptyMessage(304);
                break;
            case 4:
                f.showWaitingDialog(R.string.operation_deleting);
                f.fileOperator.deleteFile(path, 0, true);
                break;
            case 6: {
                String name = text(R.id.new_name);
                // Rejects an empty name and any slash; an unchanged name does nothing, e.g.
                // renaming b.txt to b.txt starts no operation.
                if (TextUtils.isEmpty(name) || name.contains("/")) {
                    f.showToast(f.getString(R.string.invalid_file_name));
                } else if (!name.equals(FileUtils.getFileName(path))) {
                    f.showWaitingDialog(R.string.operation_renaming);
                    // The rename is a move within the same parent folder under the new name.
                    f.fileOperator.moveToDir(new File(path).getParent(), path, name, true);
                }
                break;
            }
            case 7: {
                String user = text(R.id.new_folder_name);
                // An empty user name shares with nobody and shows no message.
                if (!TextUtils.isEmpty(user)) {
                    f.fileOperator.shareTo(path, user, true);
                }
                break;
            }
            case 8:
                f.fileOperator.bgUpload(new File(path).getParent(), path, true);
                break;
            case 13: {
                String name = text(R.id.new_name);
                String source = f.operationData.getString("extra_operation_file_path");
                String dir = f.operationData.getString("extra_operation_new_parent_path");
                // Type 8 moves, any other type copies; the two calls take source and folder in
                // opposite order.
                if (f.operationData.getInt("extra_operation_type") == 8) {
                    f.fileOperator.move(dir, source, name, true);
                } else {
                    f.fileOperator.copy(source, dir, name, true);
                }
                break;
            }
            case 14:
                // Same delete as case 4, but with no waiting dialog.
                f.fileOperator.deleteFile(path, 0, true);
                break;
            default:
                break;
        }
    }
}
