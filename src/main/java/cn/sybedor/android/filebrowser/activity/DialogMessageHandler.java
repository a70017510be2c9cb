/*
 * Applies UI updates for the dialog activity by message code: 1 refreshes after a folder creation
 * attempt, 2 redraws the adapter, 3 to 5 set the empty-list text, and 6 toggles the soft keyboard.
 */
package cn.sybedor.android.filebrowser.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;

import cn.norvavio.livespace.R;

/*package*/ class DialogMessageHandler extends Handler {
    final FileBrowserDialogActivity activity;
    DialogMessageHandler(FileBrowserDialogActivity activity) {
        super();
        this.activity = activity;
    }
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
            // An arg1 of 1 marks a failure, and msg.obj is the name put into the message; the list
            // is refreshed either way.
            if (msg.arg1 == 1) {
                activity.showMessage(activity.getString(R.string.new_folder_failed, msg.obj));
            }
            activity.refreshList();
            break;
        case 2:
            activity.adapter.notifyDataSetChanged();
            break;
        // Passes whether the adapter is empty as the condition; code 3 pairs it with the loading
        // text, while 4 and 5 both use the empty-folder text.
        case 3:
            activity.setViewText(
                    activity.emptyView, R.id.empty_message, activity.adapter.getCount() == 0,
                    R.string.file_loading);
            break;
        case 4:
        case 5:
            activity.setViewText(
                    activity.emptyView, R.id.empty_message, activity.adapter.getCount() == 0,
                    R.string.empty_folder);
            break;
        case 6:
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            break;
        default:
            super.handleMessage(msg);
            break;
        }
    }
}
