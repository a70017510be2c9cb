/*
 * Sets the activity's own title bar to Empty and routes getLayoutId through two setup hooks before
 * returning the content layout; subclasses supply getContentLayoutId instead.
 */
package cn.sybedor.android.fragment;

import android.support.v4.app.FragmentManager;

import cn.sybedor.android.BaseActivity;
import cn.sybedor.widget.TitleBarStyle;

/**
 * Base of the screens that host fragments: the layout of getContentLayoutId(); the fragments draw
 * their own title bars.
 */
public class BaseFragmentActivity extends BaseActivity {

    public int getContentLayoutId() {
        return 0;
    }

    /**
     * Final so that both hooks always run, title bar before toolbar, whenever the base asks for
     * the layout.
     */
    @Override
    public final int getLayoutId() {
        setupTitleBar();
        setupToolBar();
        return getContentLayoutId();
    }

    @Override
    public TitleBarStyle getTitleBarStyle() {
        return TitleBarStyle.Empty;
    }

    public void setupTitleBar() {
    }

    public void setupToolBar() {
    }

    public FragmentManager getFragmentHost() {
        return getSupportFragmentManager();
    }
}
