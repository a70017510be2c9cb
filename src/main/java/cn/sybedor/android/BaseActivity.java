package cn.sybedor.android;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.sybedor.android.collect.StatCollector;
import cn.sybedor.service.ServiceHolder;
import cn.sybedor.service.Task;
import cn.sybedor.widget.ActionItem;
import cn.sybedor.widget.TitleBar;
import cn.sybedor.widget.TitleBarStyle;
import cn.norvavio.livespace.R;

/**
 * Base of the cloud client's screens: a title bar above the layout of getLayoutId(), and service
 * actions: performOperation(id, args) calls handleAction(id, holder, args) on the UI thread once
 * KscService is bound.
 */
public class BaseActivity extends FragmentActivity implements FileBrowserHost {
    public final String LOG_TAG = getClass().getSimpleName();
    private TitleBar titleBar;
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        titleBar = new TitleBar(this);
        titleBar.setOnActionListener(new TitleBar.OnActionListener() {
            @Override
            public void onAction(ActionItem item, int position) {
                onActionItemClick(item, position);
                titleBar.refresh();
            }
        });
        if (getTitleBarStyle() == null || getTitleBarStyle() == TitleBarStyle.Empty) {
            titleBar.setVisibility(View.GONE);
        }
        root.addView(titleBar);
        if (getLayoutId() != 0) {
            LayoutInflater.from(this).inflate(getLayoutId(), root, true);
            View content = root.getChildAt(1);
            content.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
        }
        setContentView(root);
    }

    public int getLayoutId() {
        return 0;
    }

    public TitleBarStyle getTitleBarStyle() {
        return TitleBarStyle.Back;
    }

    /** A title bar item was tapped. */
    public boolean onActionItemClick(ActionItem item, int position) {
        return false;
    }

    public boolean onButtonClick(int button) {
        return false;
    }

    /** Runs on the UI thread with the bound services. */
    protected void handleAction(int id, ServiceHolder holder, Object[] args) {
    }

    public void performOperation(final int id, final Object... args) {
        SybedorApplication.getInstance().runWithService(new Task() {
            @Override
            public void run() {
                handleAction(id, serviceHolder, args);
            }
        });
    }

    @Override
    public String getAccount() {
        ServiceHolder holder = ServiceHolder.getInstance();
        return holder == null ? null : holder.getAccount();
    }

    /** Whether the title bar item at the position may be used. */
    public boolean isEnabledAt(int position) {
        return true;
    }

    /** Reports the screen to the usage statistics. */
    public void setScreenName(String name) {
        StatCollector.onEvent(this, name);
    }

    public TitleBar getTitleBar() {
        return titleBar;
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (titleBar != null) {
            titleBar.setTitle(title);
        }
    }

    /** The item left of the title, for going back. */
    public void setTitle(ActionItem item) {
        titleBar.setLeftActionItem(item);
    }

    public void setNavigationAction(ActionItem item) {
        titleBar.setLeftActionItem(item);
    }

    public void addTitleItem(ActionItem item) {
        titleBar.addItem(item);
    }

    public void removeTitleItem(ActionItem item) {
        titleBar.removeItem(item);
    }

    public void addActionItem(ActionItem item) {
        titleBar.addItem(item);
    }

    public void addMenuItem(ActionItem item, int id) {
        item.setItemId(id);
        titleBar.addItem(item);
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showSdcardInvalid() {
        showMessage(getString(R.string.sdcard_invalid));
    }

    public void showNetworkUnavailable() {
        showMessage(getString(R.string.network_unavailable));
    }

    public void showLoading(int messageRes) {
        dismissLoading();
        loadingDialog = ProgressDialog.show(this, null, getString(messageRes), true, false);
    }

    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
