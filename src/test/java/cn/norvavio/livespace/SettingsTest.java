/*
 * Checks the settings popup and the account panel dialog. The first test switches network modes
 * and reads the mode text, opens a file so a local copy exists, then clears the cache and logs
 * out, each through a confirm dialog. The second runs in landscape on Wi-Fi. It reads the account
 * name, nickname and used/total quota, then logs out and checks that the next user's quota
 * replaces the first user's.
 */
package cn.norvavio.livespace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The settings popup (network mode) and the account panel (account, quota, clear cache, log out). */
public class SettingsTest extends ScreenTest {

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void confirm() {
		// These dialogs carry their confirming action on the negative button; the wait covers work
		// that runs after the click.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("dialog", () -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void networkModeThenAccountPanelClearCacheAndLogOut() throws Exception {
		put("alice/note.doc", "words");
		TabController tab = logIn("alice", "alice-pw", false);
		View settings = settingsPopup(tab);
		settings.findViewById(R.id.offline).performClick();
		// Offline mode is the file system's forceOffline flag, and the popup's text explains the
		// mode.
		assertTrue(switcher.fileSystem.forceOffline);
		assertEquals("Only files already on this device are shown.", text(settings, R.id.textview));
		// Full speed clears the offline flag and turns the auto synchronizer on.
		settings.findViewById(R.id.fullspeed).performClick();
		assertFalse(switcher.fileSystem.forceOffline);
		assertTrue(switcher.fileSystem.enableAutoSynchronizer);

		tapRow(tab, "My Documents");
		tapRow(tab, "note.doc");
		// Opening the file caches a local copy, whose path is kept to check that clearing the
		// cache removes it.
		waitFor("cached copy", () -> switcher.fileSystem.getLocalFileURL(switcher.currentFileID) != null);
		String cached = switcher.fileSystem.getLocalFileURL(switcher.currentFileID);
		settingsPopup(tab).findViewById(R.id.setting_button).performClick();
		Dialog panel = ShadowDialog.getLatestDialog();
		assertTrue(panel.isShowing());
		assertEquals("Version 1.0", text(panel.getWindow().getDecorView(), R.id.information_version));
		panel.findViewById(R.id.info_buttonClearBuffer).performClick();
		confirm();
		assertFalse(new File(cached).exists());

		panel.findViewById(R.id.info_buttonLogout).performClick();
		confirm();
		// Logging out ends the session, finishes the tab and starts the login screen.
		assertFalse(switcher.fileSystem.isLoggedin());
		assertTrue(tab.isFinishing());
		assertEquals(LoginController.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "land")
	public void theAccountPanelShowsNameNicknameAndQuotaInLandscape() throws Exception {
		put("alice/big.txt", "0123456789");
		// on Wi-Fi the app starts in full-speed mode, which fetches the quota at once
		ConnectivityManager cm = (ConnectivityManager) switcher.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		((WifiManager) switcher.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		newProcess();
		logIn("alice", "alice-pw", false).finish();
		waitFor("quota", () -> switcher.fileSystem.getSpaceInfo().total > 0);
		TabController tab = launch(TabController.class, null); // the panel shows what was known when the screen opened
		settingsPopup(tab).findViewById(R.id.setting_button).performClick();
		View panel = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("alice", text(panel, R.id.info_lableacount));
		assertEquals("Alice", text(panel, R.id.info_lablenickname));
		// The used part, 10 B, is the ten bytes of big.txt.
		assertEquals("10 B/1.00 GB", text(panel, R.id.info_lableLiveSpaceSize));

		// the next user gets a quota of their own
		put("bob/small.txt", "012");
		panel.findViewById(R.id.info_buttonLogout).performClick();
		confirm();
		logIn("bob", "bob-pw", false).finish();
		// Waits until used is 3, the three bytes of small.txt, so a value left from the first user
		// cannot pass.
		waitFor("bob's quota", () -> switcher.fileSystem.getSpaceInfo() != null && switcher.fileSystem.getSpaceInfo().used == 3);
		settingsPopup(launch(TabController.class, null)).findViewById(R.id.setting_button).performClick();
		assertEquals("3 B/1.00 GB", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.info_lableLiveSpaceSize));
	}
}
