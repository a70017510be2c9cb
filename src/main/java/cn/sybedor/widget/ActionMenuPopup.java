package cn.sybedor.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/** A popup list of PopupMenuItems shown below a view; a tap closes it and tells the listener. */
public class ActionMenuPopup extends PopupWindow {
    private final Context context;
    private final LinearLayout list;
    private OnPopupItemClickListener listener;

    public ActionMenuPopup(Context context) {
        super(context);
        this.context = context;
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(0xff303a48);
        setContentView(list);
        setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void addItem(final PopupMenuItem item) {
        TextView row = new TextView(context);
        row.setText(item.getTitle());
        row.setTextColor(0xffffffff);
        row.setPadding(16, 12, 16, 12);
        row.setCompoundDrawablesWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onPopupItemClick(item);
                }
            }
        });
        list.addView(row);
    }

    public void clearItems() {
        list.removeAllViews();
    }

    public void setItemClickListener(OnPopupItemClickListener listener) {
        this.listener = listener;
    }

    public void showAt(View anchor) {
        showAsDropDown(anchor);
    }
}
