/*
 * Runs the app once on the host under Robolectric with native graphics and reports what its first
 * real screen shows. A FileServer listens on the port given in the docServerAddress string.
 * Starting from the launcher intent, or from the activity named by the start system property, the
 * code follows up to five activity starts and keeps the last activity that did not finish. It
 * prints that window's visible texts and draws it into a PNG. The server, and CloudScreens when it
 * was started, are stopped at the end.
 */
package cn.norvavio.livespace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fileserver.FileServer;

import java.io.File;
import java.io.FileOutputStream;

import cn.sybedor.android.CloudScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the host's part only. It starts the stand-in file server, launches
 * the manifest's launcher activity (Robolectric builds the manifest's application first), follows
 * the activities it starts, then prints the texts on the screen and saves target/livespace.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveSpaceStart {

	@Test
	public void start() throws Exception {
		// The port is the text after the first colon of the address; parseInt throws if that text
		// is not a number.
		String address = RuntimeEnvironment.getApplication().getString(R.string.docServerAddress);
		FileServer server = new FileServer(Integer.parseInt(address.substring(address.indexOf(':') + 1)),
				new File("target/fileserver-data"), new File("stubs/fileserver/users.txt"));
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// -Dstart=<activity>: the other program's start (the cloud client: its stand-in server too)
		String start = System.getProperty("start");
		// A start property replaces the launcher intent, and CloudScreens is started before the
		// first activity is built.
		if (start != null) {
			CloudScreens.start();
			intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), start);
		}
		Activity shown = null;
		// The limit of five ends a chain of activities that keep starting one another; the loop
		// also ends as soon as an activity starts none.
		for (int i = 0; intent != null && i < 5; i++) {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
			// as Android does, an activity that finishes in onCreate is not started
			Activity next = c.get().isFinishing() ? c.destroy().get() : c.start().postCreate(null).resume().visible().get();
			// Idling the main looper runs work posted during the lifecycle, so activities started
			// from handlers are recorded before the next start is read.
			shadowOf(Looper.getMainLooper()).idle();
			// the cloud client's start asks KscService for the account first
			if (start != null && i == 0) CloudScreens.waitFor(() -> next.isFinishing()
					|| shadowOf(next).peekNextStartedActivity() != null
					|| ((FragmentActivity) next).getSupportFragmentManager().getFragments().size() > 0);
			// An activity that finished is never the one shown, so the screen saved is the last
			// one still running.
			if (!next.isFinishing()) shown = next;
			intent = shadowOf(next).getNextStartedActivity();
		}
		View root = shown.getWindow().getDecorView();
		System.out.println("Screen: " + shown.getClass().getSimpleName());
		printTexts(root);
		// The bitmap takes the decor view's laid-out width and height, so it covers the whole
		// window.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The file name tells the two programs' pictures apart.
		String png = start == null ? "target/livespace.png" : "target/sybedor.png";
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window saved to " + png);
		server.stop();
		if (start != null) CloudScreens.stop();
	}

	/**
	 * Walks the tree depth first, skipping an invisible or gone view together with all its
	 * children. A TextView with text prints that text; an empty one prints its hint in
	 * parentheses, for example "(Password)"; one with neither prints nothing.
	 */
	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String text = t.getText().length() > 0 ? t.getText().toString()
					: t.getHint() == null ? "" : "(" + t.getHint() + ")";
			if (text.length() > 0) System.out.println("  " + text);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
		}
	}
}
