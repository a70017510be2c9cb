/*
 * A horizontal bar holding an optional left button, a title that takes the remaining width, a row
 * of item buttons and an optional "more" button. Every button reports taps to one OnActionListener
 * with the item and a position: -1 for the left item, the item's current index for bar items, and
 * the bar's item count plus the row index for menu entries. Item buttons stay in the same order as
 * the items list, which removeItem and refresh depend on.
 */
package cn.sybedor.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.norvavio.livespace.R;
import cn.sybedor.android.theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The bar at the top of a screen: a navigation item on the left, the title, and the screen's
 * items on the right. Each item is a button whose view id is the item's id; a tap goes to the
 * listener, a tap on the title to the title listener. Menu items are behind one "more" item that
 * opens them in an ActionMenuPopup.
 */
public class TitleBar extends LinearLayout {

    public interface OnActionListener {
        void onAction(ActionItem item, int position);
    }

    private final TextView titleView;
    private final LinearLayout itemsView;
    /**
     * Kept parallel to itemsView's children: entry i here belongs to button i there.
     */
    private final List<ActionItem> items = new ArrayList<ActionItem>();
    private ActionItem leftItem;
    private Button leftButton;
    /**
     * Read at tap time, so it may be set before or after the items are added.
     */
    private OnActionListener listener;
    private Button menuButton;

    public TitleBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        titleView = (TextView) LayoutInflater.from(context).inflate(R.layout.title_bar_title, this, false);
        titleView.setTextSize(18);
        titleView.setPadding(4, 12, 4, 12);
        // Width 0 with weight 1 makes the title take whatever space the buttons leave.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        itemsView = new LinearLayout(context);
        addView(itemsView);
        setTag("title_bar");
        ThemeManager theme = ThemeManager.getInstance(context);
        // The theme's drawable is used only if the theme is available and returns one; otherwise
        // the bar keeps its default background.
        Drawable background = theme.isAvailable() ? theme.getBackgroundDrawable(context, "title_bar") : null;
        if (background != null) {
            setBackgroundDrawable(background);
        }
    }

    public void setOnActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    public void setOnTitleClickListener(View.OnClickListener listener) {
        titleView.setOnClickListener(listener);
    }

    /** A new item of the given kind, not yet shown. */
    public ActionItem obtainItem(Class<? extends ActionItem> type) {
        try {
            // Needs a public no-argument constructor. Types without one, such as IconActionItem or
            // ActionRequest, fall back to a plain ActionItem.
            return type.newInstance();
        } catch (Exception e) {
            return new ActionItem();
        }
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setTitle(CharSequence title, Drawable right) {
        titleView.setText(title);
        titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    public void setLeftActionItem(ActionItem item) {
        // Only one left button exists; passing null just removes the current one.
        if (leftButton != null) {
            removeView(leftButton);
            leftButton = null;
        }
        leftItem = item;
        if (item != null) {
            leftButton = createButton(item, -1);
            // Index 0 puts the button before the title.
            addView(leftButton, 0);
        }
    }

    public ActionItem getLeftActionItem() {
        return leftItem;
    }

    public void addItem(ActionItem item) {
        // Null items and duplicates are ignored; duplicates are checked by equals, which
        // ActionItem leaves as identity.
        if (item != null && !items.contains(item)) {
            items.add(item);
            itemsView.addView(createButton(item, items.size() - 1));
        }
    }

    public void removeItem(ActionItem item) {
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            // Uses the same index in both lists, relying on their parallel order. Later buttons
            // keep their captured position but report their new index at tap time.
            itemsView.removeViewAt(index);
        }
    }

    public void clearItems() {
        items.clear();
        itemsView.removeAllViews();
    }

    /** A view that a screen puts into the bar, such as a search box, takes the title's place. */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Runs for every child added to the bar, including the bar's own views. That is why each
        // field is assigned before its addView call. Views added to itemsView instead don't come
        // here.
        if (child != titleView && child != itemsView && child != leftButton && child != menuButton) {
            titleView.setVisibility(GONE);
        }
    }

    /** The items that the "more" item at the end of the bar opens in a popup; none hides it. */
    public void setMenuItems(final List<ActionItem> menu) {
        if (menuButton == null) {
            // Created once and appended after itemsView; later calls only update it.
            menuButton = (Button) LayoutInflater.from(getContext()).inflate(R.layout.title_bar_button, this, false);
            menuButton.setId(R.id.title_bar_more);
            menuButton.setText(R.string.more);
            addView(menuButton);
        }
        // Visibility is recomputed on every call, so passing null or an empty list later hides the
        // button again.
        menuButton.setVisibility(menu == null || menu.isEmpty() ? GONE : VISIBLE);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionMenuPopup popup = new ActionMenuPopup(getContext());
                for (int i = 0; i < menu.size(); i++) {
                    // Rows are rebuilt on each tap from the items' current titles, using the list
                    // index as the row id and no icon.
                    popup.addItem(new PopupMenuItem(0, menu.get(i).getTitle(), i));
                }
                popup.setItemClickListener(new OnPopupItemClickListener() {
                    @Override
                    public void onPopupItemClick(PopupMenuItem row) {
                        if (listener != null) {
                            // For example, with 2 bar items, tapping the second menu row reports
                            // menu item 1 at position 3.
                            listener.onAction(menu.get(row.getId()), items.size() + row.getId());
                        }
                    }
                });
                popup.showAt(v);
            }
        });
    }

    /** Shows the items' current titles again. */
    public void refresh() {
        // Assumes each child of itemsView is a Button, which addItem ensures.
        for (int i = 0; i < items.size(); i++) {
            ((Button) itemsView.getChildAt(i)).setText(items.get(i).getTitle());
        }
        if (leftButton != null) {
            // leftItem is non-null whenever leftButton is, because setLeftActionItem sets both
            // together.
            leftButton.setText(leftItem.getTitle());
        }
    }

    private Button createButton(final ActionItem item, final int position) {
        Button button = (Button) LayoutInflater.from(getContext()).inflate(R.layout.title_bar_button, this, false);
        // The item's id becomes the view id, so two items with the same id give two views sharing
        // one id.
        button.setId(item.getId());
        button.setText(item.getTitle());
        if (item.getIcon() != null) {
            button.setCompoundDrawablesWithIntrinsicBounds(item.getIcon().getDrawable(), null, null, null);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The left button keeps -1. Bar items look up their index at tap time, so the
                    // index stays correct after removals; a removed item gives -1.
                    listener.onAction(item, position < 0 ? position : items.indexOf(item));
                }
            }
        });
        return button;
    }
}
