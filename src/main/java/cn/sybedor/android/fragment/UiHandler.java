/*
 * Drives the fragment's batch operations. index and operation belong to this handler, while the
 * selected paths, movePath, deleteAborted and operating live on the fragment. A start message
 * resets index to 0 and runs the first step. Each step sends one request to fileOperator, and
 * every step message after it bumps index and runs the next step, until the list ends or the batch
 * is aborted. Retry messages resend the current path's copy or move without moving index.
 */
package cn.sybedor.android.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;

import cn.sybedor.android.utils.FileUtils;
import cn.norvavio.livespace.R;

import java.util.ArrayList;

/**
 * Runs a copy, move or delete over the selection one path at a time: 303/309 start a copy/move
 * into movePath, 304 a delete; 302/308/305 come after each step; 310/311 run a copy/move again
 * once the existing target is deleted. 312 shows the keyboard for a name dialog.
 */
class UiHandler extends Handler {
    final FileBrowserBaseFragment fragment;
    /**
     * The position in the selected paths of the request last sent. Only start resets it.
     */
    private int index;
    /**
     * start sets this to 5 (copy), 8 (move) or 7 (delete). step treats any value other than 5 or 8
     * as a delete.
     */
    private int operation;

    UiHandler(FileBrowserBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 303:
                start(5, R.string.operation_copying, R.string.operation_copying_detail);
                break;
            case 309:
                start(8, R.string.operation_moving, R.string.operation_moving_detail);
                break;
            case 304:
                start(7, R.string.operation_deleting, R.string.operation_deleting_detail);
                break;
            case 302:
            case 305:
            case 308:
                // Each of these messages moves exactly one path on, so the batch needs exactly one
                // such message per step; an extra one would skip a path.
                index++;
                step();
                break;
            case 310:
            case 311:
                retry(msg.what == 311);
                break;
            case 312:
                // With no context the message is ignored and the keyboard stays as it is.
                if (fragment.context != null) {
                    ((InputMethodManager) fragment.context.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
                break;
            default:
                break;
        }
    }

    private void start(int operation, int titleRes, int detailRes) {
        this.operation = operation;
        this.index = 0;
        // operating tells the dialog listeners that a batch is running, so they post step messages
        // instead of closing the waiting dialog.
        fragment.operating = true;
        fragment.showOperationDialog(titleRes, detailRes);
        // Example: three selected paths and 304. This step deletes path 0. Each of three 305
        // messages then moves index to 1, 2 and finally 3, and at 3 the batch ends.
        step();
    }

    /** The existing target was deleted: the copy or move runs again. */
    private void retry(boolean move) {
        // Reads the file and target folder from operationData. index stays the same, so the next
        // step message moves on from this same path.
        String source = fragment.operationData.getString("extra_operation_file_path");
        String dir = fragment.operationData.getString("extra_operation_new_parent_path");
        if (move) {
            // move takes the folder first and copy takes the source first, the same argument order
            // step uses.
            fragment.fileOperator.move(dir, source, FileUtils.getFileName(source), true);
        } else {
            fragment.fileOperator.copy(source, dir, FileUtils.getFileName(source), true);
        }
    }

    private void step() {
        // The list is read fresh on every step, so it has to stay the same for the whole batch.
        // The selection is cleared only at the end.
        ArrayList paths = fragment.getSelectedPaths();
        if (fragment.operationDialog != null) {
            // Progress is the number of paths already handled: 0 before the first request.
            fragment.operationDialog.setProgress(index);
        }
        // The abort is checked before the next request, so a cancel stops what follows but not the
        // request in flight. The end sets operating to false, so later dialog clicks only close
        // the waiting dialog.
        if (fragment.deleteAborted || index >= paths.size()) {
            fragment.operating = false;
            fragment.dismissOperationDialog();
            fragment.dismissWaitingDialog();
            fragment.clearSelection();
            return;
        }
        String path = (String) paths.get(index);
        String name = FileUtils.getFileName(path);
        switch (operation) {
            case 5:
                // The target keeps the source's file name.
                fragment.fileOperator.copy(path, fragment.movePath, name, true);
                break;
            case 8:
                fragment.fileOperator.move(fragment.movePath, path, name, true);
                break;
            default:
                fragment.fileOperator.deleteFile(path, 0, true);
                break;
        }
    }
}
