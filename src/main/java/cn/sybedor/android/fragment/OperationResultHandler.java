/*
 * Passes each result Message whole to the fragment method that matches its what code. It runs on
 * the Looper of the thread that built it.
 */
package cn.sybedor.android.fragment;

import android.os.Handler;
import android.os.Message;

/** Hands FileOperationHelper's results (what = the operation) to the fragment. */
class OperationResultHandler extends Handler {
    final FileBrowserBaseFragment fragment;

    OperationResultHandler(FileBrowserBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        // Results that arrive after the fragment has left its activity are dropped instead of
        // handled.
        if (!fragment.isAdded()) {
            return;
        }
        switch (msg.what) {
            case 0:
                fragment.handleDownloadMessage(msg);
                break;
            case 5:
                fragment.handleCopyResult(msg);
                break;
            case 6:
                fragment.handleNewFolderResult(msg);
                break;
            case 7:
                fragment.handleDeleteResult(msg);
                break;
            case 8:
                fragment.handleUploadResult(msg);
                break;
            case 9:
                fragment.handleRenameResult(msg);
                break;
            case 10:
                fragment.handleShareResult(msg);
                break;
            case 11:
                fragment.handleShareLinkResult(msg);
                break;
            // Codes 1 to 4 and any unknown code are ignored.
            default:
                break;
        }
    }
}
