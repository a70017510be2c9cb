/*
 * A plain AlertDialog with a public String setMessage that passes straight to the superclass;
 * DialogBuilder fills it in.
 */
package cn.sybedor.widget;

import android.app.AlertDialog;
import android.content.Context;

/** The dialog that DialogBuilder makes: a title, a message or a view, and up to three buttons. */
public class CustomDialog extends AlertDialog {
    public CustomDialog(Context context) {
        super(context);
    }

    public void setMessage(String message) {
        super.setMessage(message);
    }
}
