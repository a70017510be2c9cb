/*
 * Builds the target from the saved destination folder and the source's file name, then asks the
 * file operator to delete it, tagged by operation type.
 */
package cn.sybedor.android.fragment;

import android.content.DialogInterface;

import cn.sybedor.android.utils.FileUtils;

/** Overwrite: the existing target is deleted (tag 1001 copy, 1002 move), then the paste runs again. */
class CoverFileListener implements DialogInterface.OnClickListener {
    final FileBrowserBaseFragment fragment;

    CoverFileListener(FileBrowserBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String source = fragment.operationData.getString("extra_operation_file_path");
        String target = fragment.operationData.getString("extra_operation_new_parent_path") + "/"
                + FileUtils.getFileName(source);
        // Example: source /a/b.txt with destination /c gives target /c/b.txt; type 8 tags the
        // delete 1002, any other type 1001.
        boolean move = fragment.operationData.getInt("extra_operation_type") == 8;
        fragment.fileOperator.deleteFile(target, move ? 1002 : 1001, true);
    }
}
