/*
 * Drives the sign-in flow from start to finish under Robolectric through the CloudScreens helpers,
 * which start the backend before each test and stop it after. With nobody signed in, the tab
 * activity opens the login screen. The test tries the form's empty-field and wrong-password paths,
 * then signs in and hands the login result back to the tab so it shows its file list, then signs
 * out. A loop then switches between two accounts to check that each folder still opens and lists
 * its files after a switch.
 */
package cn.sybedor.android.fragment;

import static cn.sybedor.android.CloudScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.norvavio.livespace.R;
import cn.sybedor.android.CloudScreens;
import cn.sybedor.android.home.LoginActivity;

/** Start, sign in (empty fields, wrong password), sign out, and in as another user. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        CloudScreens.start();
    }

    @After
    public void tearDown() {
        CloudScreens.stop();
    }

    @Test
    public void startSignInAndOut() throws Exception {
        cloudFile("/Reise Fotos/Tag 2/a.txt", "a");
        SybedorTabActivity tab = launch(SybedorTabActivity.class, new Intent());
        // The tab starts LoginActivity asynchronously, so the test waits until Robolectric records
        // the started intent before following it.
        waitFor(() -> shadowOf(tab).peekNextStartedActivity() != null);
        Activity login = follow(tab);
        assertTrue(login instanceof LoginActivity);

        click(login, R.id.login_button);
        assertEquals(login.getString(R.string.login_username_empty), lastToast());
        type(login, R.id.login_username, "alice");
        click(login, R.id.login_button);
        assertEquals(login.getString(R.string.login_password_empty), lastToast());
        type(login, R.id.login_password, "wrong");
        click(login, R.id.login_button);
        // The wrong password is rejected only after a round trip to the server, so the test waits
        // for the toast to change; the screen must stay open afterwards.
        waitFor(() -> !login.getString(R.string.login_password_empty).equals(lastToast()));
        assertFalse(login.isFinishing());

        type(login, R.id.login_password, "alice-pass");
        click(login, R.id.login_button);
        waitFor(login::isFinishing);
        // Robolectric does not deliver activity results by itself, so the login's result code is
        // passed to the tab by hand; that is what makes the tab add its "files" fragment.
        shadowOf(tab).receiveResult(new Intent(tab, LoginActivity.class), shadowOf(login).getResultCode(), null);
        waitFor(() -> tab.getSupportFragmentManager().findFragmentByTag("files") != null);

        click(tab, R.id.tab_logout);
        waitFor(() -> shadowOf(tab).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(tab).peekNextStartedActivity().getComponent().getClassName());
        // Signing out removes the file list as well as reopening the login screen.
        assertNull(tab.getSupportFragmentManager().findFragmentByTag("files"));

        // after another user, each sub-folder alice opens lists its files (the syncs of a switch race)
        for (int i = 0; i < 8; i++) {
            // Repeating the switch eight times raises the chance of hitting the timing between one
            // account's sync and the next one's.
            signIn(tab, "bob");
            waitFor(() -> BrowseTest.names(BrowseTest.files(tab)).contains("sharebox"));
            click(tab, R.id.tab_logout);
            signIn(tab, "alice");
            FileBrowserFragment f = BrowseTest.files(tab);
            for (String folder : new String[] {"Reise Fotos", "Tag 2"}) {
                waitFor(() -> BrowseTest.names(f).contains(folder));
                // Each tap opens the folder just waited for, one level deeper, so the second name
                // is looked for in the first folder's listing.
                BrowseTest.tap(f.listView, BrowseTest.names(f).indexOf(folder));
            }
            waitFor(() -> BrowseTest.names(f).contains("a.txt"));
            click(tab, R.id.tab_logout);
        }
    }
}
