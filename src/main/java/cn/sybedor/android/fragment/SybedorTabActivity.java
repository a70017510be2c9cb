/*
 * Checks the account through the bound account service in handleAction. A requested logout runs
 * first. A missing or logged-out account then clears every tab and opens the login screen, and a
 * logged-in account gets the files fragment. A login result loops back into the same check. Tabs
 * switch by hiding and showing fragments tagged files, gallery and transport. currentTab and
 * filesFragment are kept in step with the fragment manager.
 */
package cn.sybedor.android.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import cn.sybedor.android.gallery.GalleryFragment;
import cn.sybedor.android.home.LoginActivity;
import cn.sybedor.android.service.aidl.IAccountService;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.Result;
import cn.sybedor.android.theme.ThemeManager;
import cn.sybedor.android.transport.TransportFragment;
import cn.sybedor.service.ServiceHolder;
import cn.norvavio.livespace.R;

/**
 * The cloud client's start: its tabs (the cloud files first) and sign-out. A user with no signed-in
 * account goes to LoginActivity first; leaving that screen leaves the program. Started again with
 * "current_path" (from search), the files tab opens that folder.
 */
public class SybedorTabActivity extends BaseFragmentActivity implements TabHost {
    /**
     * These are the two ids handleAction tells apart. Any id other than ACTION_LOGOUT takes the
     * account-check route.
     */
    static final int ACTION_CHECK_ACCOUNT = 1;
    static final int ACTION_LOGOUT = 2;
    /**
     * Request code for the login screen; onActivityResult only acts on results that carry it.
     */
    static final int REQUEST_LOGIN = 1;

    /**
     * Null until the files fragment is added or found again after a restore. showTab does nothing
     * while it is null, and showFiles adds a fragment only when it is null.
     */
    private Fragment filesFragment;
    /** The tag of the tab showing: files, gallery or transport. */
    private String currentTab = "files";

    @Override
    public int getContentLayoutId() {
        return R.layout.activity_sybedor_tab;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restore the fragment manager already holds the files fragment, so it is picked
        // up by tag and not added a second time.
        filesFragment = getSupportFragmentManager().findFragmentByTag("files");
        ThemeManager.getInstance(getApplicationContext()).checkUpdate();
        findViewById(R.id.tab_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performOperation(ACTION_LOGOUT);
            }
        });
        // Each tab button carries its tag as its view tag, so one string finds both the button and
        // the fragment.
        for (final String tag : new String[] {"files", "gallery", "transport"}) {
            findViewById(R.id.tab_bar).findViewWithTag(tag).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(tag);
                }
            });
        }
        // The account is checked on every creation, including a restore.
        performOperation(ACTION_CHECK_ACCOUNT);
    }

    /**
     * Shows the tab's fragment, made on its first showing, in place of the one showing; the
     * fragment is told, and told it was reselected when it was showing already.
     */
    private void showTab(String tag) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag(tag);
        // Until the files fragment exists, which is before sign-in, tab taps do nothing.
        if (filesFragment == null) {
            return;
        }
        // Tapping the tab already showing skips the transaction. Otherwise the current fragment is
        // hidden. A missing fragment is created: gallery gets a GalleryFragment and any other tag
        // a TransportFragment.
        if (!tag.equals(currentTab)) {
            FragmentTransaction transaction = manager.beginTransaction()
                    .hide(manager.findFragmentByTag(currentTab));
            if (fragment == null) {
                fragment = "gallery".equals(tag) ? new GalleryFragment() : new TransportFragment();
                transaction.add(R.id.tab_content, fragment, tag);
            } else {
                transaction.show(fragment);
            }
            // commitNow applies the change at once, so the fragment is attached before
            // onTabSelected runs.
            transaction.commitNow();
        }
        ((BaseFragment) fragment).onTabSelected(tag.equals(currentTab));
        // currentTab changes only after onTabSelected, which gets true when the same tab was
        // tapped again.
        currentTab = tag;
    }

    @Override
    protected void handleAction(int id, ServiceHolder holder, Object[] args) {
        IAccountService service = holder.getAccountService();
        try {
            // The current account is read before either branch. A RemoteException from any service
            // call finishes the activity.
            String account = service.getCurrentAccount();
            // Logout only happens with an account present; a logout with no account falls through
            // to the check below and opens the login screen. The logout callback is moved onto the
            // UI thread with runOnUiThread before the check runs again.
            if (id == ACTION_LOGOUT && account != null) {
                service.logout(account, new ICallback.Stub() {
                    @Override
                    public void done(Result result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                performOperation(ACTION_CHECK_ACCOUNT);
                            }
                        });
                    }
                });
            } else if (account == null || !service.isLogined(account, false)) {
                // The tabs are removed before login, so after a later sign-in showFiles sees a
                // null filesFragment and builds fresh fragments.
                removeFiles();
                startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
            } else {
                // showFiles returns at once when the files tab already exists, so the path extra
                // only matters on the first showing.
                showFiles(getIntent().getStringExtra("current_path"));
            }
        } catch (RemoteException e) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOGIN) {
            // A successful login runs the account check again, and that check now reaches
            // showFiles.
            if (resultCode == RESULT_OK) {
                performOperation(ACTION_CHECK_ACCOUNT);
            } else {
                finish();
            }
        }
    }

    private void showFiles(String path) {
        // Returns when the tab already exists or the activity is closing, so repeated checks don't
        // add a second files fragment.
        if (filesFragment != null || isFinishing()) {
            return;
        }
        FileBrowserFragment fragment = new FileBrowserFragment();
        if (path != null) {
            fragment.onPathChanged(path);
        }
        filesFragment = fragment;
        // commitAllowingStateLoss lets this run after onSaveInstanceState, such as from a login
        // result, at the cost of the change possibly not being saved.
        getSupportFragmentManager().beginTransaction().add(R.id.tab_content, fragment, "files")
                .commitAllowingStateLoss();
    }

    private void removeFiles() {
        if (filesFragment != null) {
            // All three tab fragments are removed in one transaction. currentTab goes back to
            // files, so after the next sign-in showTab hides the right fragment.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().remove(filesFragment);
            for (String tag : new String[] {"gallery", "transport"}) {
                Fragment tab = getSupportFragmentManager().findFragmentByTag(tag);
                if (tab != null) {
                    transaction.remove(tab);
                }
            }
            transaction.commitAllowingStateLoss();
            filesFragment = null;
            currentTab = "files";
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps the new extra for later handleAction calls, which read current_path from
        // getIntent.
        setIntent(intent);
        String path = intent.getStringExtra("current_path");
        // Only an existing files fragment is told about the new path. Before sign-in, the path
        // waits in the intent until showFiles reads it.
        if (path != null && filesFragment instanceof TabCallback) {
            ((TabCallback) filesFragment).onPathChanged(path);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment tab = getSupportFragmentManager().findFragmentByTag(currentTab);
        // The tab showing handles back first. Back leaves the activity only when that tab is not a
        // TabCallback or returns false.
        if (!(tab instanceof TabCallback) || !((TabCallback) tab).onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void updateTabIcon(String tag, Drawable icon) {
        // The icon goes on top of a Button tab. A tag whose view is missing or not a Button is
        // ignored.
        View tab = findViewById(R.id.tab_bar).findViewWithTag(tag);
        if (tab instanceof Button) {
            ((Button) tab).setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        }
    }
}
