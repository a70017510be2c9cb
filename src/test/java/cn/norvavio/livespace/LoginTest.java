/*
 * Checks the login screen against the FileServer that ScreenTest starts. It covers the toasts for
 * a wrong password, an empty name and the remember-me box, the start of TabController after a good
 * login, and the launcher shortcut sent only once. It also checks that remembered credentials are
 * filled in after a new process, and that a port that accepts and drops connections gives the
 * network message and clears the name field. Only the latest toast is read, so each check must
 * follow the action that shows it.
 */
package cn.norvavio.livespace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Logging in, with its messages for a wrong password and an empty name; the home-screen shortcut. */
public class LoginTest extends ScreenTest {

	/**
	 * Fills both fields and clicks the button; the server answers later, so callers wait for a
	 * toast or for the screen to finish.
	 */
	private void type(LoginController login, String name, String password) {
		((TextView) login.findViewById(R.id.login_emailAddressEdit)).setText(name);
		((TextView) login.findViewById(R.id.login_PasswordEdit)).setText(password);
		login.findViewById(R.id.login_buttonLogin).performClick();
	}

	@Test
	public void wrongPasswordThenEmptyNameThenRightOne() {
		LoginController login = launch(LoginController.class, null);
		type(login, "alice", "guess");
		// A wrong password needs the server's answer, so it is awaited; an empty name is refused
		// before any request, which is why the next check asserts at once.
		waitFor("refusal", () -> "Wrong name or password.".equals(ShadowToast.getTextOfLatestToast()));
		type(login, "", "alice-pw");
		assertEquals("Please enter your e-mail address.", ShadowToast.getTextOfLatestToast());
		((CheckBox) login.findViewById(R.id.login_rememberMe)).performClick();
		// Clicking toggles the box, and its toast is shown at once.
		assertEquals("Your name and password will be kept on this device.", ShadowToast.getTextOfLatestToast());
		type(login, "alice", "alice-pw");
		waitFor("login", login::isFinishing);
		assertEquals(TabController.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(switcher.fileSystem.isLoggedin());
	}

	@Test
	public void theFirstStartMakesOneShortcutToTheFileList() {
		launch(LoginController.class, null);
		// Two launches but one broadcast: the shortcut is sent on the first start only, so that
		// first start must be remembered between launches.
		launch(LoginController.class, null);
		List<Intent> sent = shadowOf(switcher).getBroadcastIntents();
		assertEquals(1, sent.size());
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(0).getAction());
		Intent target = sent.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(TabController.class.getName(), target.getComponent().getClassName());
		assertEquals("LiveSpace", sent.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
	}

	@Test
	public void aRememberedNameAndPasswordAreFilledIn() throws Exception {
		logIn("alice", "alice-pw", true).finish();
		// With the file system rebuilt, the filled fields can only come from what was saved, not
		// from memory.
		newProcess();
		LoginController login = launch(LoginController.class, null);
		assertEquals("alice", ((TextView) login.findViewById(R.id.login_emailAddressEdit)).getText().toString());
		assertEquals("alice-pw", ((TextView) login.findViewById(R.id.login_PasswordEdit)).getText().toString());
		assertTrue(((CheckBox) login.findViewById(R.id.login_rememberMe)).isChecked());
	}

	@Test
	public void anUnreachableServerGivesTheNetworkMessageAndClearsTheFields() throws Exception {
		server.stop();
		// the port stays taken, by something that hangs up at once
		try (ServerSocket broken = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			// The accept loop ends when closing the socket at the end of the try makes accept
			// throw IOException.
			new Thread(() -> {
				try {
					while (true) broken.accept().close();
				} catch (IOException closed) {
				}
			}).start();
			LoginController login = launch(LoginController.class, null);
			type(login, "alice", "alice-pw");
			waitFor("refusal", () -> "Cannot reach the server. Check the network.".equals(ShadowToast.getTextOfLatestToast()));
			// A network failure also empties the name field.
			assertEquals("", ((TextView) login.findViewById(R.id.login_emailAddressEdit)).getText().toString());
		}
	}
}
