/*
 * A horizontal-style ProgressDialog whose title and message are set at construction. It adds thin
 * wrappers for showing, closing and cancel handling.
 */
package cn.sybedor.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/** A progress bar dialog for a running operation, which the user may cancel. */
public class OperationProgressDialog extends ProgressDialog {
    public OperationProgressDialog(Context context, String title, String message) {
        super(context);
        setProgressStyle(STYLE_HORIZONTAL);
        setTitle(title);
        setMessage(message);
    }

    public void setCancelEnabled(boolean enabled) {
        setCancelable(enabled);
        // Outside taps never cancel, whatever enabled is; only the back key can, and only when
        // enabled is true.
        setCanceledOnTouchOutside(false);
    }

    public void setCancelCallback(DialogInterface.OnCancelListener callback) {
        setOnCancelListener(callback);
    }

    public void display() {
        show();
    }

    public void close() {
        dismiss();
    }
}
