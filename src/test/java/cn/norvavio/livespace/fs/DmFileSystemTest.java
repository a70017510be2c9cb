/*
 * Exercises DmFileSystem end to end against a FileServer run in-process on the port from
 * docServerAddress, with alice's files written under a temporary data folder for each test. setUp
 * starts the server and writes the files before taking the singleton. tearDown stops the server,
 * terminates the instance unless Switcher holds it, and clears the static dmInstance. The work is
 * asynchronous, so helpers queue it with postRequest and poll with waitFor. restart() stands for a
 * new process: it forces the old instance offline and clears the singleton so getInstance loads
 * from what was saved.
 */
package cn.norvavio.livespace.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;
import android.util.Xml;

import cn.norvavio.livespace.R;
import cn.norvavio.livespace.Switcher;
import fileserver.FileServer;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** The file-space jobs through DmFileSystem, against the stand-in file server started in-process. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DmFileSystemTest.ShadowXml.class)
public class DmFileSystemTest {
	/** Robolectric lacks the native expat behind Xml.parse(InputStream, ...): the JDK's SAX parser stands in. */
	@Implements(Xml.class)
	public static class ShadowXml {
		@Implementation
		public static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws Exception {
			// Namespace-aware, so the handler's startElement receives local names and namespace
			// URIs; with it off, the JDK parser may pass empty local names.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			// Parses on the calling thread and ignores the encoding argument; the SAX parser
			// detects the encoding from the stream itself.
			reader.parse(new InputSource(in));
		}
	}

	/**
	 * Each test gets its own folders, deleted afterwards, so files written by one test never reach
	 * another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Context context;
	private FileServer server;
	/**
	 * The root the FileServer serves; each user's files sit under a folder named after the user,
	 * e.g. data/alice/docs/a.txt.
	 */
	private File data;
	private DmFileSystem fs;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		data = tmp.newFolder();
		startServer();
		put("alice/docs/a.txt", "alpha");
		put("alice/note.doc", "converted words");
		put("alice/pic.jpg", "jpeg bytes");
		// The files are written before this, so any listing the instance makes already finds them
		// on the server.
		fs = DmFileSystem.getInstance(context); // the instance Switcher.initialize started
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		// fs may have been replaced by restart(); the instance Switcher holds belongs to the
		// application and is left running, so only one made here is terminated.
		if (fs != ((Switcher) context).fileSystem)
			fs.termFileSystem();
		// Clearing the static field makes the next test's getInstance build a fresh DmFileSystem
		// instead of reusing this one's tree and login.
		forgetInstance();
	}

	/** On the port docServerAddress names; waits while another test run holds it. */
	private void startServer() throws Exception {
		String address = context.getString(R.string.docServerAddress);
		// Retries the bind every 100 ms while another run holds the port; after more than 300
		// retries (about 30 seconds) the BindException is rethrown.
		for (int i = 0;; i++) {
			try {
				// The port is the text after the first colon, e.g. "host:8080" gives 8080;
				// users.txt holds the accounts the server accepts, such as alice with alice-pw
				// used by login().
				server = new FileServer(Integer.parseInt(address.substring(address.indexOf(':') + 1)), data,
						new File("stubs/fileserver/users.txt"));
				return;
			} catch (java.net.BindException e) {
				if (i > 300)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	private static void forgetInstance() throws Exception {
		// Sets the private static dmInstance to null by reflection; restart() and the next test
		// rely on this to get a new instance from getInstance.
		java.lang.reflect.Field f = DmFileSystem.class.getDeclaredField("dmInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** As a new process would: the old instance goes offline, a new one starts from what was saved. */
	private DmFileSystem restart() throws Exception {
		// The old instance is not terminated, so it is put offline before the singleton is
		// cleared, leaving only the new instance to talk to the server.
		fs.forceOffline = true;
		forgetInstance();
		return DmFileSystem.getInstance(context);
	}

	private File put(String path, String text) throws Exception {
		File f = new File(data, path);
		// Creates the intermediate folders, e.g. alice/docs for alice/docs/a.txt; the text is
		// written as UTF-8 and replaces any existing file.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static void waitFor(Callable<Boolean> c) throws Exception {
		// Polls up to 200 times at 100 ms (about 20 seconds) and stops as soon as the condition
		// holds; the final assertTrue makes a timeout fail the test instead of passing silently.
		for (int i = 0; i < 200 && !c.call(); i++)
			Thread.sleep(100);
		assertTrue(c.call());
	}

	private String child(String folderId, String name) {
		DirEntry folder = fs.getItemInfo(folderId);
		// A child id whose getItemInfo is null is skipped; the first child with the exact name
		// wins, and null means none matched.
		for (String id : folder.children)
			if (fs.getItemInfo(id) != null && name.equals(fs.getItemInfo(id).name))
				return id;
		return null;
	}

	private String browse(String folderId, String name) throws Exception {
		// The folder's update time is set to the epoch so that postRequest fetches a new listing
		// for it instead of keeping the one it has.
		fs.getItemInfo(folderId).updateTime = new java.util.Date(0);
		fs.postRequest(folderId);
		// Blocks until the named child appears in the tree, failing after waitFor's timeout.
		waitFor(() -> child(folderId, name) != null);
		return child(folderId, name);
	}

	/** The cached copy of a file, "" while there is none. */
	private String local(String fileId) {
		String path = fs.getLocalFileURL(fileId);
		// A missing URL and an unreadable file both give "", so the waitFor conditions keep
		// polling instead of throwing.
		byte[] b = path == null ? null : FSUtil.getDatabyFileName(path);
		return b == null ? "" : new String(b, StandardCharsets.UTF_8);
	}

	private void login() {
		// The true flag asks for the user to be remembered; the login test depends on this across
		// restart().
		assertEquals(FSError.FSE_OK, fs.login("alice", "alice-pw", true));
	}

	@Test
	public void startBuildsTheTreeLoadsTheFormatTablesAndStartsTheWorkers() {
		DirEntry root = fs.getItemInfo(fs.getRootId());
		// Right after start, with no login or browse, the root already holds exactly three
		// entries.
		assertEquals(3, root.children.size());
		assertEquals("My Documents", fs.getItemInfo(fs.getHomeId()).name);
		assertEquals("Shared with me", fs.getItemInfo(fs.getShareInId()).name);
		assertTrue(fs.checkIsPictureByExtension("x.png"));
		assertFalse(fs.checkIsPictureByExtension("x.doc"));
		// All of the synchronizer's worker threads must already run straight after getInstance,
		// before any request is posted.
		for (Thread t : fs.synchronizer.getThreads())
			assertTrue(t.isAlive());
	}

	@Test
	public void loginRemembersTheUserAndLogoutForgetsIt() throws Exception {
		// A wrong password returns FSE_NAME_PASSWORD_ERROR and sets isPasswordErroOnLogin; the
		// correct login follows.
		assertEquals(FSError.FSE_NAME_PASSWORD_ERROR, fs.login("alice", "wrong", false));
		assertTrue(fs.isPasswordErroOnLogin);
		login();
		assertTrue(fs.isRealLoggedIn());
		assertEquals("Alice", fs.getNickname());
		// After restart, the remembered user makes isLoggedin true at once, while isRealLoggedIn
		// turns true only once the new instance reaches the server.
		fs = restart();
		assertTrue(fs.isLoggedin());
		assertEquals("alice", fs.getName());
		waitFor(() -> fs.isRealLoggedIn());
		// With the server down, login with the remembered password still returns FSE_OK but stays
		// offline.
		server.stop();
		fs = restart();
		assertEquals(FSError.FSE_OK, fs.login("alice", "alice-pw", true)); // offline, as remembered
		assertFalse(fs.isRealLoggedIn());
		startServer();
		// logout forgets the user, so the instance after the next restart is not logged in.
		fs.logout();
		fs = restart();
		assertFalse(fs.isLoggedin());
	}

	@Test
	public void browseListsFoldersAndTheSharesOfEachSharer() throws Exception {
		put("bob/project/plan.txt", "plan");
		// Each line is tab-separated: owner, folder, recipient, then a number; bob shares project
		// with alice, and alice shares docs with bob.
		put("shares.txt", "bob\tproject\talice\t1\nalice\tdocs\tbob\t2\n");
		login();
		String docs = browse(fs.getHomeId(), "docs");
		assertNotNull(browse(docs, "a.txt"));
		// Sharers are listed under "Shared with me" by their address, while the item's id is the
		// share-in id followed by the user name, e.g. shareInId + "bob".
		String bob = browse(fs.getShareInId(), "bob@example.com");
		assertEquals(fs.getShareInId() + "bob", bob);
		String project = child(bob, "project");
		assertNotNull(child(project, "plan.txt"));
		// Under the shared-out folder, bob's entry holds alice's own docs with the same id it has
		// under home.
		assertEquals(docs, child(browse(fs.getShareOutId(), "bob@example.com"), "docs"));
	}

	@Test
	public void fetchDownloadsPicturesAndConvertsDocuments() throws Exception {
		login();
		String pic = browse(fs.getHomeId(), "pic.jpg");
		// Browsing home for pic.jpg already listed note.doc, so it is found without another
		// request.
		String doc = child(fs.getHomeId(), "note.doc");
		fs.postRequest(pic);
		waitFor(() -> local(pic).equals("jpeg bytes"));
		assertTrue(fs.isPicture(pic));
		fs.postRequest(doc);
		// A document is not cached as it is but converted: its cached copy is an HTML file named
		// after the item id that contains the text.
		waitFor(() -> local(doc).contains("converted words"));
		assertTrue(fs.getLocalFileURL(doc).endsWith(doc + ".html"));
	}

	@Test
	public void aDownloadAppearsUnderItsNameOnlyWhenWhole() throws Exception {
		File target = new File(tmp.newFolder(), "p.png");
		// Every read first checks that the target does not exist yet, so httpdown must write
		// elsewhere and move the file to its name only after the last byte.
		InputStream in = new java.io.ByteArrayInputStream(new byte[3000]) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				assertFalse(target.exists()); // the viewer would decode a part of it
				return super.read(b, off, len);
			}
		};
		// The address is never contacted: the overridden connection hands out the byte stream
		// directly, and connect and disconnect do nothing.
		assertTrue(new FSConnection("127.0.0.1:1").httpdown(new java.net.HttpURLConnection(null) {
			@Override
			public InputStream getInputStream() {
				return in;
			}
			@Override
			public void connect() {
			}
			@Override
			public void disconnect() {
			}
			@Override
			public boolean usingProxy() {
				return false;
			}
		}, target.getPath()));
		assertEquals(3000, target.length());
	}

	@Test
	public void requestDownloadGivesAUrlOfTheFile() throws Exception {
		login();
		String pic = browse(fs.getHomeId(), "pic.jpg");
		// requestDownload gives a URL that the test fetches directly, outside the local cache.
		assertArrayEquals("jpeg bytes".getBytes(), FSUtil.getDataByURL(fs.requestDownload(pic)));
	}

	@Test
	public void uploadPutsTheFileIntoUploadsThroughTheQueue() throws Exception {
		login();
		File local = new File(tmp.newFolder(), "up.txt");
		Files.write(local.toPath(), "uploaded".getBytes());
		// With a null name the upload is stored as alice/Uploads/up.txt, under the local file's
		// own name.
		UploadItem item = fs.uploader.add(Uri.fromFile(local), null);
		assertEquals(FSUploader.UPLOAD_WAITING, item.status);
		waitFor(() -> item.status == FSUploader.UPLOAD_COMPLETE);
		assertEquals("uploaded", new String(Files.readAllBytes(new File(data, "alice/Uploads/up.txt").toPath())));
		// The queue's config file is XML and holds the completed item's status element.
		assertTrue(new String(FSUtil.getDatabyFileName(fs.uploader.getConfigFile())).contains("<status>3</status>"));
		// A name with &, < and > has to come through both the XML of the queue config and the
		// upload request unchanged.
		File named = new File(local.getParentFile(), "R&D <1>.txt");
		Files.write(named.toPath(), "named".getBytes());
		UploadItem second = fs.uploader.add(Uri.fromFile(named), null);
		waitFor(() -> second.status == FSUploader.UPLOAD_COMPLETE);
		assertEquals("named", new String(Files.readAllBytes(new File(data, "alice/Uploads/R&D <1>.txt").toPath())));
	}

	@Test
	public void deleteQuotaAndClearingTheCache() throws Exception {
		login();
		String pic = browse(fs.getHomeId(), "pic.jpg");
		fs.postRequest(pic);
		waitFor(() -> local(pic).equals("jpeg bytes"));
		fs.updateSpaceInfo();
		assertEquals(FileServer.QUOTA, fs.getSpaceInfo().total);
		// used is the total size of alice's files: "alpha" 5, "converted words" 15 and "jpeg
		// bytes" 10 bytes.
		assertEquals(5 + 15 + 10, fs.getSpaceInfo().used);
		assertTrue(fs.getLocalSpaceInfo().used > 0);
		// With -1 the whole cache is cleared, so the picture loses its local URL.
		fs.pruneLocalFileBuffer(-1);
		assertNull(fs.getLocalFileURL(pic));
		fs.deleteFile(pic);
		// deleteFile drops the item from the tree at once, while the server's removal is waited
		// for.
		assertNull(fs.getItemInfo(pic));
		waitFor(() -> !new File(data, "alice/pic.jpg").exists());
	}

	@Test
	public void reportsReachTheReportUrlAndTheSessionIsSavedAndReloaded() throws Exception {
		login();
		String docs = browse(fs.getHomeId(), "docs");
		fs.requestGA("r");
		// The report arrives as a query string that starts with t=r&VID= and ends with
		// &PID=livespace-android.
		waitFor(() -> server.reports.stream().anyMatch(r -> r.startsWith("t=r&VID=") && r.endsWith("&PID=livespace-android")));
		// The session is saved before restart so the new instance keeps the browsed folder under
		// the same id and name.
		fs.saveSession();
		fs = restart();
		assertEquals("docs", fs.getItemInfo(docs).name);
		assertTrue(fs.getItemInfo(fs.getHomeId()).children.contains(docs));
	}

	@Test
	public void pruningClearsTheOldestCachedFolderFirst() throws Exception {
		// Folder 0 is last modified 2000 ms before folder 1; with a limit of 50 the older folder
		// must go while the newer one stays.
		long[] times = { 0x80000000L - 1000, 0x80000000L + 1000 };
		for (int i = 0; i < 2; i++) {
			File f = new File(fs.localFilePath + "/" + i + "/x");
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), new byte[100]);
			f.getParentFile().setLastModified(times[i]);
		}
		fs.pruneLocalFileBuffer(50);
		assertFalse(new File(fs.localFilePath + "/0").exists());
		assertTrue(new File(fs.localFilePath + "/1").exists());
	}

	@Test
	public void parsersReportTheServersErrorCode() {
		// A new connection holding a token the server never issued, not the logged-in one.
		FSConnection stranger = new FSConnection(context.getString(R.string.docServerAddress));
		stranger.setToken("no-such-token");
		try {
			stranger.dir(fs.getHomeId());
			fail();
		} catch (FSException e) {
			assertEquals(FSError.FSE_CLIENTNOLOGIN, e.getErrorCode());
		}
		try {
			stranger.asmGetAllSharedFiles(true);
			fail();
		} catch (FSException e) {
			assertEquals(FSError.FSE_CLIENTNOLOGIN, e.getErrorCode());
		}
		// parseResult maps the result text clientNoLogin to FSE_CLIENTNOLOGIN from an already
		// parsed document.
		assertEquals(FSError.FSE_CLIENTNOLOGIN, FSConnection.parseResult(XmlDocument.DocumentFromData(
				"<wss><result>clientNoLogin</result></wss>".getBytes())));
	}

	@Test
	public void uploadQueueStatesSurviveSaveAndLoad() throws Exception {
		File local = new File(tmp.newFolder(), "q.txt");
		Files.write(local.toPath(), "q".getBytes());
		// No login is needed: only the queue in memory and its config file are used.
		UploadItem item = fs.uploader.add(Uri.fromFile(local), "q.txt");
		item.status = FSUploader.UPLOAD_ERROR;
		// Adding the same file and name again while its item is in error gives back a waiting
		// item.
		assertEquals(FSUploader.UPLOAD_WAITING, fs.uploader.add(Uri.fromFile(local), "q.txt").status);
		item.status = FSUploader.UPLOAD_UPLOADING;
		fs.uploader.save();
		// An item saved while uploading comes back from load as waiting, so an interrupted upload
		// is retried.
		fs.uploader.load();
		assertEquals(FSUploader.UPLOAD_WAITING, fs.uploader.getAll().get(0).status);
		fs.uploader.getAll().get(0).status = FSUploader.UPLOAD_COMPLETE;
		fs.uploader.cleanupCompleted(0);
		assertTrue(fs.uploader.getAll().isEmpty());
	}
}
