/*
 * Opens files from the list into tabs of TabController. A .doc becomes a converted HTML page in
 * WebcontentView, whose outside links go to the browser. A PNG opens in ViewImage, where a swipe
 * moves to the next picture, and clicking the tab indicator's icon closes the tab and shows the
 * list again. A document deleted from the server after the listing loads the bundled unsupported
 * page, and back closes its tab.
 */
package cn.norvavio.livespace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** A document opens in a tab as its converted page, a picture in the picture viewer, a swipe shows the next one, the tab closes. */
public class ViewerTest extends ScreenTest {

	/**
	 * The file is created, then overwritten with a PNG from the app's drawables, so the viewer
	 * decodes a real image.
	 */
	private void putPicture(String path) throws Exception {
		File f = put(path, "");
		Files.copy(Paths.get("src/main/res/drawable/icon_pdf.png"), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	@Test
	public void openADocumentThenPicturesSwipeAndCloseTheTab() throws Exception {
		put("alice/note.doc", "converted words");
		putPicture("alice/p1.png");
		putPicture("alice/p2.png");
		TabController tab = logIn("alice", "alice-pw", false);
		tapRow(tab, "My Documents");
		tapRow(tab, "note.doc");
		waitFor("document tab", () -> tab.tabArray.size() == 1);
		WebcontentView doc = tabActivity(tab);
		WebView web = doc.findViewById(R.id.webkit);
		// Matches a file URL outside android_asset that ends in .htm or .html, that is the
		// converted page and not a bundled one.
		waitFor("converted page", () -> String.valueOf(shadowOf(web).getLastLoadedUrl()).matches("file:///(?!android_asset).*\\.html?"));
		String page = new String(Files.readAllBytes(Paths.get(shadowOf(web).getLastLoadedUrl().substring(7))), "UTF-8");
		assertTrue(page, page.contains("converted words"));
		// a link out of the document goes to the browser, whole
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		// True means the app handled the link itself, starting an activity with the whole URL.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.org/a/b.html"));
		assertEquals("http://example.org/a/b.html", shadowOf(tab).getNextStartedActivity().getDataString());

		tab.findViewById(R.id.left_button).performClick();
		tapRow(tab, "p1.png");
		waitFor("picture tab", () -> tab.getSelectTabViewData() != null && "p1.png".equals(title(tab)));
		ViewImage viewer = tabActivity(tab);
		ImageView center = viewer.findViewById(R.id.mImageView_c);
		// The center view must hold the very bitmap the view data pool keeps for the current file,
		// so a placeholder image cannot pass.
		waitFor("picture", () -> center.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) center.getDrawable()).getBitmap() == switcher.viewDataPool.findBufferedViewDataByFileID(switcher.currentFileID).viewObject);
		// A leftward drag from x 300 to 100 brings up the next picture.
		swipe(viewer, 300, 100);
		assertEquals("p2.png", title(tab));

		tab.getSelectTabViewData().getTabIndicator().findViewById(R.id.icon).performClick();
		assertEquals(0, tab.tabArray.size());
		assertTrue(tab.filePopWindow.isShowing());
	}

	@Test
	public void aDocumentGoneFromTheServerShowsTheUnsupportedPageAndBackClosesIt() throws Exception {
		File gone = put("alice/gone.doc", "words");
		TabController tab = logIn("alice", "alice-pw", false);
		tapRow(tab, "My Documents");
		waitFor("listing", () -> rows(tab).contains("gone.doc"));
		// Deleted after the listing, so the row is still there but fetching the file fails.
		gone.delete();
		tapRow(tab, "gone.doc");
		waitFor("document tab", () -> tab.getCurrentActivity() instanceof WebcontentView);
		WebcontentView doc = tabActivity(tab);
		WebView web = doc.findViewById(R.id.webkit);
		waitFor("unsupported page", () -> "file:///android_asset/unsupport.html".equals(shadowOf(web).getLastLoadedUrl()));
		doc.onBackPressed();
		assertEquals(0, tab.tabArray.size());
		assertTrue(tab.filePopWindow.isShowing());
	}

	private static String title(TabController tab) {
		return ((TextView) tab.getSelectTabViewData().getTabIndicator().findViewById(R.id.title)).getText().toString();
	}

	/**
	 * Sends down, move and up events 10 ms apart at y 200 straight to the activity's onTouchEvent,
	 * bypassing the view tree.
	 */
	static void swipe(android.app.Activity a, float fromX, float toX) {
		a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		a.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, 200, 0));
		a.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 200, 0));
	}
}
