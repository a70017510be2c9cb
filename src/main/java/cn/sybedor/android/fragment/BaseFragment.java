/*
 * Builds each fragment's view as a vertical LinearLayout with the TitleBar first and the subclass
 * layout second, stretched over the remaining height. Subclasses fill in hooks (getLayoutResId,
 * the action lists, createDialog, prepareDialog, handleAction), and refreshActionBar rebuilds the
 * bar from those lists after every tap. Dialogs are created once per id and kept until onDestroy
 * dismisses them; receivers go through a tracking list so each registers and unregisters once. The
 * Context saved in onAttach serves toasts, receivers and the soft keyboard.
 */
package cn.sybedor.android.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

import cn.sybedor.android.SybedorApplication;
import cn.sybedor.android.collect.StatCollector;
import cn.sybedor.android.filebrowser.SelectionMode;
import cn.sybedor.service.ServiceHolder;
import cn.sybedor.service.Task;
import cn.sybedor.widget.ActionItem;
import cn.sybedor.widget.TitleBar;
import cn.sybedor.widget.TitleBarStyle;
import cn.norvavio.livespace.R;

/**
 * Base of the cloud client's fragments: its own title bar above the layout of getLayoutResId(),
 * dialogs by id, and service actions (performOperation(id, args) calls handleAction on the UI
 * thread once KscService is bound). The title bar shows the home action on the left and, in
 * normal mode, the folder and item actions; in multi-select, the selection and normal actions. The
 * second list is behind the bar's "more" item where shouldShowMenu(true) says so.
 */
public class BaseFragment extends Fragment implements TabCallback {
    /**
     * Set in onAttach; null before it, which the helpers below check for.
     */
    protected Context context;
    /** The connection to KscService that the application binds. */
    protected ServiceHolder serviceHolder;
    /**
     * The LinearLayout built in onCreateView; findView searches it, so title bar ids are found
     * too.
     */
    private View rootView;
    private TitleBar titleBar;
    /**
     * Dialogs by id, created on their first showDialog and reused afterwards; onDestroy dismisses
     * each one.
     */
    private final SparseArray<Dialog> dialogs = new SparseArray<Dialog>();
    private ProgressDialog waitingDialog;
    /**
     * Receivers registered through this fragment, making a second registration or unregistering an
     * unknown receiver a no-op.
     */
    private final ArrayList<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        serviceHolder = ServiceHolder.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        titleBar = new TitleBar(getActivity());
        titleBar.setOnActionListener(new TitleBar.OnActionListener() {
            @Override
            public void onAction(ActionItem item, int position) {
                // A negative position marks the left (home) action; any other position is an
                // ordinary item.
                if (position < 0) {
                    onLeftActionClick(item);
                } else {
                    onActionSelected(item);
                }
                // Refreshed after the handler, which may have switched the mode or changed the
                // item lists.
                if (titleBar != null) {
                    titleBar.refresh();
                }
            }
        });
        titleBar.setOnTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefresh();
            }
        });
        // The Empty style keeps the bar in the tree but gone, so the content stays at child index
        // 1 below.
        if (getTitleStyle() == TitleBarStyle.Empty) {
            titleBar.setVisibility(View.GONE);
        }
        root.addView(titleBar);
        // Attached to root, so the inflated layout becomes child 1; subclasses must override
        // getLayoutResId with a real layout, since 0 names no resource.
        inflater.inflate(getLayoutResId(), root, true);
        // Width match_parent (-1), height 0 with weight 1, so the content takes all the height the
        // title bar leaves; only child 1 gets these params, so the layout needs a single root
        // view.
        root.getChildAt(1).setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
        rootView = root;
        return root;
    }

    public int getLayoutResId() {
        return 0;
    }

    public TitleBarStyle getTitleStyle() {
        return TitleBarStyle.Back;
    }

    /** A view of this fragment, title bar included. */
    public View findView(int id) {
        return rootView == null ? null : rootView.findViewById(id);
    }

    /** Shows the item in the title bar under the view id given, which taps then report. */
    public void addActionItem(ActionItem item, int id) {
        // Needs onCreateView to have run, since titleBar is null before it.
        item.setItemId(id);
        titleBar.addItem(item);
    }

    /** The signed-in account, once KscService is bound. */
    public String getAccount() {
        return serviceHolder == null ? null : serviceHolder.getAccount();
    }

    /** This fragment's tab was tapped; reselected when it was showing already. */
    public void onTabSelected(boolean reselected) {
    }

    public TitleBar getTitleBar() {
        return titleBar;
    }

    // ---- service actions

    protected void handleAction(int id, ServiceHolder holder, Object[] args) {
    }

    public void performOperation(final int id, final Object... args) {
        SybedorApplication.getInstance().runWithService(new Task() {
            @Override
            public void run() {
                // The task may run after the fragment has left its activity; isAdded drops the
                // action then.
                if (isAdded()) {
                    handleAction(id, serviceHolder, args);
                }
            }
        });
    }

    // ---- dialogs by id

    public void showDialog(int id) {
        Dialog dialog = dialogs.get(id);
        // First request for an id: createDialog builds it, and null means this fragment has no
        // such dialog, so nothing is shown.
        if (dialog == null) {
            dialog = createDialog(id);
            if (dialog == null) {
                return;
            }
            // Created before caching, so prepareDialog can reach the dialog's views on the first
            // show too.
            dialog.create();
            dialogs.put(id, dialog);
        }
        // Runs on every show, letting subclasses refresh a reused dialog's contents.
        prepareDialog(id, dialog);
        dialog.show();
    }

    protected Dialog createDialog(int id) {
        return null;
    }

    protected void prepareDialog(int id, Dialog dialog) {
    }

    public void showWaitingDialog(int messageRes) {
        // Only one waiting dialog at a time: an earlier one is dismissed before the new one
        // replaces it.
        dismissWaitingDialog();
        // Indeterminate and not cancelable, so it stays until dismissWaitingDialog is called.
        waitingDialog = ProgressDialog.show(getActivity(), null, getString(messageRes), true, false);
    }

    public void dismissWaitingDialog() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            waitingDialog = null;
        }
    }

    public void showToast(String message) {
        // Before onAttach there is no context and the message is dropped.
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public void showNetworkUnavailable() {
        showToast(getString(R.string.network_unavailable));
    }

    public void showStorageNotReady() {
        showToast(getString(R.string.sdcard_invalid));
    }

    // ---- receivers, unregistered once

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The list check makes a second registration of the same receiver a no-op, whatever filter
        // it brings.
        if (context != null && !receivers.contains(receiver)) {
            context.registerReceiver(receiver, filter);
            receivers.add(receiver);
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        // remove returns false for a receiver not in the list, so only receivers registered here
        // reach the context.
        if (receivers.remove(receiver)) {
            context.unregisterReceiver(receiver);
        }
    }

    // ---- title bar

    public SelectionMode getSelectMode() {
        return SelectionMode.NORMAL;
    }

    public void enterMultiSelect() {
    }

    public void onSelectionChanged() {
        updateTitle();
        refreshActionBar();
    }

    public void resetSelectionBar() {
        refreshActionBar();
        updateTitle();
    }

    public void onViewsCreated() {
    }

    public void updateTitle() {
    }

    public void refreshActionBar() {
        // Only the Back style carries actions; an Empty or other style leaves the bar as it is.
        if (titleBar == null || getTitleStyle() != TitleBarStyle.Back) {
            return;
        }
        titleBar.setLeftActionItem(getHomeAction());
        // Cleared first, so the new lists replace the previous items instead of piling onto them.
        titleBar.clearItems();
        boolean selecting = getSelectMode() == SelectionMode.MULTISELECT;
        addItems(selecting ? getSelectionActions() : getFolderActions());
        ArrayList<ActionItem> menu = selecting ? getNormalActions() : getItemActions();
        // When the menu is off, the second list is added as plain items after the first.
        if (shouldShowMenu(true)) {
            titleBar.setMenuItems(menu);
        } else {
            addItems(menu);
        }
    }

    /**
     * A null list adds nothing, so with the base getters the bar holds only the home action.
     */
    private void addItems(ArrayList<ActionItem> items) {
        if (items != null) {
            for (ActionItem item : items) {
                titleBar.addItem(item);
            }
        }
    }

    public void setTitleText(String title) {
        if (titleBar != null) {
            titleBar.setTitle(title, null);
        }
    }

    /**
     * The loading flag is not used in this base; only the text reaches the bar.
     */
    public void setTitle(boolean loading, String title) {
        setTitleText(title);
    }

    public void setTitle(boolean loading, String title, Drawable left, Drawable top, Drawable right,
            Drawable bottom) {
        // Only the right drawable reaches the bar; loading and the other three drawables are not
        // used in this base.
        if (titleBar != null) {
            titleBar.setTitle(title, right);
        }
    }

    public void setupActionBar() {
        refreshActionBar();
    }

    public void hideSoftInput() {
        // Needs the fragment's view for its window token; before the view exists there is nothing
        // to hide.
        View view = getView();
        if (view != null && context != null) {
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Reports the screen to the usage statistics. */
    public void recordScreen(String name) {
        StatCollector.onEvent(context, name);
    }

    public ActionItem getDefaultAction() {
        return null;
    }

    public ActionItem getHomeAction() {
        // Defaults to getDefaultAction, so subclasses can override either one.
        return getDefaultAction();
    }

    public ArrayList<ActionItem> getFolderActions() {
        return null;
    }

    public ArrayList<ActionItem> getNormalActions() {
        return null;
    }

    public ArrayList<ActionItem> getItemActions() {
        return null;
    }

    public ArrayList<ActionItem> getSelectionActions() {
        return null;
    }

    public boolean isMenuEnabled() {
        return false;
    }

    public boolean shouldShowMenu(boolean isMenu) {
        return false;
    }

    public void onActionSelected(ActionItem item) {
    }

    public void onLeftActionClick(ActionItem item) {
        // By default the left action goes through onActionSelected, so subclasses can handle every
        // tap in one place.
        onActionSelected(item);
    }

    /** The title was tapped. */
    public void onRefresh() {
    }

    @Override
    public void onPathChanged(String path) {
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onDestroy() {
        // Every cached dialog and the waiting dialog are dismissed so none stays on screen after
        // the fragment.
        for (int i = 0; i < dialogs.size(); i++) {
            dialogs.valueAt(i).dismiss();
        }
        dismissWaitingDialog();
        super.onDestroy();
    }
}
