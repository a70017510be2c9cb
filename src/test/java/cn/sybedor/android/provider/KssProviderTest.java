/*
 * Drives KssProvider through the ContentResolver, as application code does. setUp registers the
 * authority before each test, because the URIs the helpers build depend on it. One test changes
 * the folder tree through call methods and reads it back through path queries, including a
 * refresh_path call that starts a refresh service. Another test writes a transfer item and a user
 * and reads them back. The last test checks the MIME type for each kind of URI and that an
 * unmatched URI is rejected.
 */
package cn.sybedor.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The provider as the services and screens reach it: a folder through its path URI, the call
 * methods that change the tree, the transfer queue and the users; then its URI rules.
 */
@RunWith(RobolectricTestRunner.class)
public class KssProviderTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Before
	public void setUp() {
		// Android sets the authority when it starts the process's providers.
		KssProvider.initAuthority(RuntimeEnvironment.getApplication(), KssProvider.class);
	}

	/**
	 * Every call carries a des_dir extra, which is null for methods without a destination; arg is
	 * the path acted on.
	 */
	private Bundle call(String method, String arg, String desDir) {
		Bundle extras = new Bundle();
		extras.putString("des_dir", desDir);
		return KssProvider.callProvider(resolver, KssProvider.getContentUri(), method, arg, extras);
	}

	/** Paths below path, depth 1 to depth. */
	private List<String> list(String path, int depth) {
		// Sorting by "path" makes the listings comparable as strings.
		Uri uri = FileRequest.buildUriWithMode(path, 1, depth, FileType.ALL, 1, NotifyMode.NOT_DO);
		List<String> paths = new ArrayList<String>();
		try (Cursor c = resolver.query(uri, null, null, null, "path")) {
			while (c.moveToNext())
				paths.add(c.getString(c.getColumnIndexOrThrow("path")));
		}
		return paths;
	}

	@Test
	public void callMethodsChangeTheTreeThatPathQueriesShow() {
		call("mkdir", "/a/b", null);
		call("mkdir", "/c", null);
		assertEquals("[/a, /a/b, /c]", list("/", 2).toString());
		// copy places a copy of /a inside /c and keeps /a itself.
		call("copy", "/a", "/c");
		assertEquals("[/c/a, /c/a/b]", list("/c", 2).toString());
		// move relocates /a/b into /c: the copied /c/a/b stays, and the later listing of / shows
		// /a without b.
		call("move", "/a/b", "/c");
		assertEquals("[/c/a, /c/a/b, /c/b]", list("/c", 2).toString());
		// Deleting /c/a removes its whole subtree, leaving /a, /c and /c/b.
		call("delete", "/c/a", null);
		assertEquals("[/a, /c, /c/b]", list("/", 2).toString());
		call("rebuild", null, null);
		// Depth 127 reaches every level, so an empty list shows that rebuild cleared the tree.
		assertEquals("[]", list("/", 127).toString());

		// A FORCE-mode URI for /c; refresh_path hands this exact URI to the service it starts.
		Uri folder = FileRequest.buildUriWithExt("/c", 1, 1, FileType.ALL, -1, null, NotifyMode.FORCE, false);
		call("refresh_path", folder.toString(), null);
		List<String> started = new ArrayList<String>();
		android.content.Intent intent;
		// Drains every started service intent, since earlier calls may have queued others ahead of
		// the refresh.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			started.add(intent.getAction() + " " + intent.getData());
		assertTrue(started.contains("IFileInfoService.REFRESH " + folder));
	}

	@Test
	public void transferQueueAndUsersAreServed() {
		TransItem item = new TransItem();
		item.setType(true);
		item.setAccount("alice");
		item.setLocal("/sdcard/a.jpg");
		item.setRemote("/photos");
		item.setName("a.jpg");
		item.setState(4000);
		item.commitChange(resolver);
		// The query selects by the same state value set above, to find the item just committed.
		try (Cursor c = resolver.query(TransProvider.getContentUri(), null, "state=?", new String[] { "4000" }, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("/photos", new TransItem(c).getRemote());
		}

		// The account comes back as "bob" although it was created as "Bob", so names are
		// lower-cased by getUser or on storage.
		KssUser user = KssUser.getUser(resolver, "Bob");
		user.setToken("t", "s");
		user.commitChange(resolver);
		assertEquals("bob", ((KssUser) KssUser.getUserList(resolver).get(0)).getAccount());
		// The first argument to setToken appears at index 2 of the session array.
		assertEquals("t", KssUser.getUser(resolver, "bob").getUserSession()[2]);
	}

	@Test
	public void pathUrisAreItemsOrFoldersAndUnknownUrisAreRefused() {
		String auth = KssProvider.getAuthority();
		// A depth range of 0 to 0 names a single item, while 1 to 1 names a folder listing.
		assertEquals("vnd.android.cursor.item/" + auth + ".file",
				resolver.getType(FileRequest.buildUriWithMode("/a", 0, 0, FileType.ALL, 3, null)));
		assertEquals("vnd.android.cursor.dir/" + auth + ".file",
				resolver.getType(FileRequest.buildUriWithMode("/a", 1, 1, FileType.ALL, 3, null)));
		assertEquals("vnd.android.cursor.dir/" + auth + ".trans", resolver.getType(TransProvider.getContentUri()));
		try {
			// An unmatched path below the base URI throws IllegalArgumentException instead of
			// returning an empty cursor; reaching the next line fails the test.
			resolver.query(Uri.withAppendedPath(KssProvider.getBaseUri(), "nothing"), null, null, null, null);
			throw new AssertionError("unknown URI served");
		} catch (IllegalArgumentException expected) {
		}
	}
}
