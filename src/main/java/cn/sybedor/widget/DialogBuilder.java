/*
 * A fluent builder that makes its CustomDialog at construction and applies each setter to it at
 * once. Calls may therefore come in any order, and create() returns that same dialog. Resource ids
 * are turned into strings through the builder's context as each setter runs.
 */
package cn.sybedor.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** Builds a CustomDialog; a button's listener may be null, the dialog then just closes. */
public class DialogBuilder {
    private final Context context;
    private final CustomDialog dialog;

    public DialogBuilder(Context context) {
        this.context = context;
        this.dialog = new CustomDialog(context);
    }

    public DialogBuilder setTitle(int titleRes) {
        dialog.setTitle(titleRes);
        return this;
    }

    public DialogBuilder setTitle(String title) {
        dialog.setTitle(title);
        return this;
    }

    public DialogBuilder setMessage(int messageRes) {
        dialog.setMessage(context.getString(messageRes));
        return this;
    }

    public DialogBuilder setMessage(String message) {
        dialog.setMessage(message);
        return this;
    }

    public DialogBuilder setView(View view) {
        dialog.setView(view);
        return this;
    }

    public DialogBuilder setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
        // Setting the same button twice replaces that button's earlier text and listener.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(textRes), listener);
        return this;
    }

    public DialogBuilder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(textRes), listener);
        return this;
    }

    public DialogBuilder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
        // Unlike the other two buttons, this one takes its text directly rather than as a resource
        // id.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, text, listener);
        return this;
    }

    /** The dialog, its views made, so that they may be filled in before it shows. */
    public Dialog create() {
        // Builds the views without showing the dialog, so the caller still calls show(). Calling
        // create() again returns the same dialog.
        dialog.create();
        return dialog;
    }
}
