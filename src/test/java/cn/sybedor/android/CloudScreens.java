/*
 * Static helpers shared by the cloud screen tests. start() runs a CloudServer in-process on the
 * port of sybedor_api_server, clears static caches that hold an earlier test's resolver and
 * context, registers KssProvider, creates KscService and routes bindService to its binder. Tests
 * then put alice's files on the server through an ApiClient2 that logs in once, launch and drive
 * activities, and call waitFor. waitFor pumps the main looper, hands startService intents to the
 * service and sleeps so the server and worker threads progress. Everything is static, so start()
 * must run before the other helpers and stop() after each test.
 */
package cn.sybedor.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.net.BindException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cloudserver.CloudServer;
import cn.norvavio.livespace.R;
import cn.sybedor.android.fragment.SybedorTabActivity;
import cn.sybedor.android.sdk.api.ApiClient2;
import cn.sybedor.android.sdk.oauth.ServerRoot;
import cn.sybedor.android.sdk.oauth.TokenSession;
import cn.sybedor.android.home.LoginActivity;
import cn.sybedor.android.provider.FileRequest;
import cn.sybedor.android.provider.KssProvider;
import cn.sybedor.android.provider.NotifyMode;
import cn.sybedor.android.provider.TransItem;
import cn.sybedor.android.provider.TransProvider;
import cn.sybedor.android.service.KscService;

/**
 * What the tests of the cloud screens share: the stand-in cloud server at the app's setting,
 * KscService answering the screens' bind (the host's part), and waiting as a user would.
 */
public final class CloudScreens {
    /**
     * Static so every helper and test reaches the same server; stop() sets it back to null so that
     * start()'s bind loop runs again.
     */
    public static CloudServer server;
    public static File data;
    static KscService service;
    /**
     * Created lazily by cloudFile and set to null in start(), since its login belongs to the
     * previous server.
     */
    static ApiClient2 api;

    private CloudScreens() {
    }

    /** The server, the provider, the service and its bind, for a test; stop() ends them. */
    public static void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // External storage is reported as mounted.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // the phone is on Wi-Fi (background transfers wait for it)
        android.net.ConnectivityManager net = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(net).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        api = null;
        {
            data = Files.createTempDirectory("cloud").toFile();
            int port = Uri.parse(app.getString(R.string.sybedor_api_server)).getPort();
            // Loops while server is null, so a server left from an earlier test is never reused;
            // binding is retried every second, and the BindException is rethrown after more than
            // 180 retries (about three minutes).
            for (int i = 0; server == null; i++) {
                try {
                    server = new CloudServer(port, data, new File("stubs/cloudserver/users.txt"));
                } catch (BindException e) {
                    // another build on this machine has the port for a while
                    if (i > 180) throw e;
                    Thread.sleep(1000);
                }
            }
            server.start();
        }
        // a new process: the provider's folder map and the backup's config manager hold the first resolver and context
        org.robolectric.util.ReflectionHelpers.setStaticField(cn.sybedor.android.provider.KssFolder.class, "sMap", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(
                cn.sybedor.android.service.impl.backup.BakConfigManager.class, "instance", null);
        Robolectric.setupContentProvider(KssProvider.class, "cn.norvavio.livespace.sybedor");
        service = Robolectric.buildService(KscService.class).create().get();
        // onBind is called directly once, and the binder is registered so that every bindService
        // to KscService's component gets it without a real connection.
        IBinder binder = service.onBind(new Intent("bindServiceManager"));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, KscService.class), binder);
    }

    /** A picture of alice's on the server. */
    public static void cloudPicture(String path, int rgb) throws Exception {
        // An 8×8 image with one pixel set to rgb, so different colours give different file
        // contents.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, rgb);
        File file = File.createTempFile("picture", ".png");
        javax.imageio.ImageIO.write(image, "png", file);
        // path is the remote path; the PNG goes up the same way a text file does.
        cloudFile(path, null, file);
    }

    public static void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /** A file of alice's, put on the server from elsewhere (a folder when text is null). */
    public static void cloudFile(String path, String text) throws Exception {
        File file = null;
        if (text != null) {
            file = File.createTempFile("upload", ".txt");
            Files.write(file.toPath(), text.getBytes("UTF-8"));
        }
        cloudFile(path, null, file);
    }

    public static void cloudFile(String path, String unused, File file) throws Exception {
        if (api == null) {
            // Logs in as alice once per start(); later calls reuse this session.
            api = new ApiClient2(RuntimeEnvironment.getApplication(), new TokenSession("key", "secret", ServerRoot.SYBEDOR));
            api.login("alice", "alice-pass");
        }
        // A null file creates a folder at the path; the middle argument is never used.
        if (file == null) {
            api.createFolder(path);
        } else {
            api.upload(file, path, null);
        }
    }

    /** The names the provider holds for a cloud folder, as a screen opening it would list them. */
    public static List<String> cloudNames(String path) {
        List<String> names = new ArrayList<>();
        // The cursor comes straight from KssProvider through the resolver and is closed by
        // try-with-resources; names are read from its "name" column in the provider's order.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                FileRequest.buildQueryUri(path, 1, 1, null, -1, null, NotifyMode.NOT_DO, true), null, null, null, null)) {
            while (c.moveToNext()) names.add(c.getString(c.getColumnIndex("name")));
        }
        return names;
    }

    /** The remote paths of the transfer queue. */
    public static List<String> queued() {
        List<String> remotes = new ArrayList<>();
        // A null cursor gives an empty list, since the loop checks for null and try-with-resources
        // does not close a null resource.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                TransProvider.getContentUri(), null, null, null, null)) {
            while (c != null && c.moveToNext()) remotes.add(c.getString(c.getColumnIndex(TransItem.REMOTE)));
        }
        return remotes;
    }

    /** The names a list of cloud files shows. */
    public static List<String> names(android.widget.ListView list) {
        List<String> names = new ArrayList<>();
        // A list without an adapter yet gives an empty list; each item is a Cursor positioned on
        // that row.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            names.add(c.getString(c.getColumnIndex("name")));
        }
        return names;
    }

    /** The cloud folder picker opens the folder name, once listed. */
    public static void pick(Activity picker, String name) {
        android.widget.ListView list = (android.widget.ListView) picker.findViewById(R.id.file_path_list);
        waitFor(() -> names(list).contains(name));
        int position = names(list).indexOf(name);
        // The row's view is built from the adapter and clicked, with the position also used as the
        // id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Alice signs in at the start screen, which then shows her files. */
    public static SybedorTabActivity signedIn() {
        // The tab starts the sign-in screen on its own; signIn follows it.
        SybedorTabActivity tab = launch(SybedorTabActivity.class, new Intent());
        signIn(tab, "alice");
        return tab;
    }

    /** The user signs in at the sign-in screen the tab started; the tab then shows the files. */
    public static void signIn(SybedorTabActivity tab, String user) {
        // Waits until the tab has started an activity, which follow then launches.
        waitFor(() -> shadowOf(tab).peekNextStartedActivity() != null);
        Activity login = follow(tab);
        type(login, R.id.login_username, user);
        type(login, R.id.login_password, user + "-pass");
        click(login, R.id.login_button);
        // The two activities were launched separately, so once the login screen finishes, its
        // result code is handed to the tab by hand.
        waitFor(login::isFinishing);
        shadowOf(tab).receiveResult(new Intent(tab, LoginActivity.class), shadowOf(login).getResultCode(), null);
        // Signing in is done once the fragment tagged "files" is attached.
        waitFor(() -> tab.getSupportFragmentManager().findFragmentByTag("files") != null);
    }

    /** Runs the UI thread until the condition holds (the service and server work meanwhile). */
    public static void waitFor(BooleanSupplier condition) {
        // At most 1200 rounds of a 25 ms sleep plus 100 ms on the shadow clock, about 30 seconds
        // of real time before the assertion fails.
        for (int i = 0; i < 1200; i++) {
            // Posted main-thread work runs, and queued service starts are delivered, before each
            // check, so results from background threads are seen.
            shadowOf(Looper.getMainLooper()).idle();
            deliverServiceStarts();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                break;
            }
            // Advancing the shadow clock lets delayed posts run, such as timers in the screens or
            // the service.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertTrue("waited in vain", condition.getAsBoolean());
    }

    /** As Android does: startService reaches the running KscService. */
    static void deliverServiceStarts() {
        Intent intent;
        // Drains every queued startService intent; those for other components are discarded.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (KscService.class.getName().equals(intent.getComponent().getClassName())) {
                // Every start is delivered with flags 0 and startId 1.
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        // setup drives the activity through create, start, resume and making it visible.
        return c.setup().get();
    }

    /** The next screen of this app the given one started, running (handoffs to other apps passed over). */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && next.getComponent() == null) next = shadowOf(from).getNextStartedActivity();
        assertTrue("nothing started", next != null);
        try {
            // The class is resolved from the intent's component and launched with the same intent,
            // so its extras and action reach the new screen.
            return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The next activity started with the action (others started meanwhile are passed over). */
    public static Intent started(String action) {
        // A one-element array lets the lambda hand the matching intent out.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            // Started activities with another action are consumed while searching and cannot be
            // found later.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (action.equals(next.getAction())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The visible view showing the text. */
    public static View withText(View root, String text) {
        // A hidden view hides its whole subtree; the search is depth-first and returns the first
        // TextView whose text matches exactly.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The dialog shown last, its text field filled and the button pressed. */
    public static void answer(int field, String text, int button) {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no dialog", dialog != null && dialog.isShowing());
        // A field id of 0 means the dialog has no text to fill in.
        if (field != 0) ((TextView) dialog.findViewById(field)).setText(text);
        dialog.getButton(button).performClick();
        // Runs the click's posted work so the dialog's effects are visible to the caller.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The menu that the "more" item of the title bar of the tab's fragment opens. */
    public static View moreMenu(SybedorTabActivity tab, String fragment) {
        ((cn.sybedor.android.fragment.BaseFragment) tab.getSupportFragmentManager().findFragmentByTag(fragment))
                .getTitleBar().findViewById(R.id.title_bar_more).performClick();
        // The menu is the latest popup window; its content view is what more() searches.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The action in that menu. */
    public static void more(SybedorTabActivity tab, String fragment, int action) {
        // The title comes from a new ActionItem for the action and must match a visible row's text
        // exactly.
        assertTrue(withText(moreMenu(tab, fragment), new cn.sybedor.widget.ActionItem(action).getTitle()).performClick());
    }

    public static void click(Activity activity, int id) {
        // performClick returns true only when a click listener ran, so a view without one fails
        // the test.
        assertTrue(activity.findViewById(id).performClick());
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
