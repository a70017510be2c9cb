/*
 * Keeps an in-memory tree of directory entries for a remote document space and mirrors file
 * content into per-file folders on local storage. getInstance builds one shared instance whose
 * initFileSystem loads extension lists from XML assets, rebuilds the cache with fixed root, home
 * and share folders, restores any remembered session from the settings file and the persist store,
 * and then starts the uploader and the synchronizer. Refreshes run from updateFolderHierarchy
 * through updateItem, updateItemInternal and checkNeedUpdate, and then into readDirectoryRaw, the
 * shared-file listing or a download or conversion of one file. The buffer map, the settings map
 * and the login flags are shared by all these paths, and only login takes the lock. Work that must
 * run later is queued on the synchronizer as plain request strings.
 */
package cn.norvavio.livespace.fs;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import cn.norvavio.livespace.R;
import cn.norvavio.livespace.util.FileUtil;
import cn.norvavio.livespace.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Single shared instance; after termFileSystem clears dmInstance, the next getInstance builds and
 * initializes a new one.
 */
public class DmFileSystem {

	public static final String ReadRight = "1";
	public static final String WriteRight = "2";

	/**
	 * Set by getInstance and cleared only by termFileSystem.
	 */
	private static DmFileSystem dmInstance = null;

	private DmFileSystem(Context context) {
		this.context = context;

	}

	/**
	 * Stores the application context rather than the caller's, so the instance is not tied to the
	 * lifetime of one screen.
	 */
	public static DmFileSystem getInstance(Context c) {
		if (dmInstance == null) {
			dmInstance = new DmFileSystem(c.getApplicationContext());
			// Runs once per instance; later calls return the same object without reinitializing
			// it.
			dmInstance.initFileSystem();
		}
		return dmInstance;
	}

	/**
	 * Cache from file id to entry, holding server entries plus the virtual root, home, share-in,
	 * share-out and per-sharer folders; parent and child links are stored as ids into this map.
	 */
	protected ConcurrentHashMap<String, DirEntry> buffer;
	/**
	 * Root of the per-file content folders, each named after a file id; it starts under the app's
	 * files directory and resetMemeryCache moves it to external storage when that is mounted.
	 */
	protected String localFilePath;// dir
	protected String nomediaFilePath;// dir
	/**
	 * Folder used by getOpenWithFilePath; it stays null while external storage has never been
	 * found mounted.
	 */
	public String localSdcardPath;// dir
	private SpaceInfo localSpaceInfo;
	protected String currentDirectory;
	protected FSConnection connection;
	private String name;
	private String password;
	private String token;
	private SpaceInfo spaceInfo;
	private List<UserInfo> contacts;
	private String server;
	public Context context;
	public FSUploader uploader;
	public Synchronizer synchronizer;
	/**
	 * Turned off by updateSpaceInfo when the local buffer grows past 10 GiB, and by
	 * termFileSystem.
	 */
	public boolean enableAutoSynchronizer;
	/**
	 * Taken only around the server login in loginHelper, so two logins cannot run at once.
	 */
	protected Lock lock;
	public boolean forceOffline;
	/**
	 * Size floor in bytes for automatic pruning: an automatic prune does nothing while the buffer
	 * is below it and stops once the remaining total is at or below it.
	 */
	private int reservedBufferSize;
	/**
	 * loggedin also becomes true for offline sessions, from remembered credentials or a restored
	 * session; realLoggedIn only becomes true after a server login succeeds.
	 */
	private boolean loggedin, realLoggedIn;
	private String mAppName = "app=ls";
	private String VID;
	private String osver = null;
	private String mDevice = "device=android";
	/**
	 * Static guard that makes a nested or repeated saveSession call return at once while a save is
	 * running.
	 */
	private static boolean g_bSaveSession = false;

	/**
	 * The order matters: the extension lists and localFilePath must exist before resetMemeryCache,
	 * which may replace localFilePath; the buffer must exist before loadSession fills it; and the
	 * synchronizer must exist before any login, because loginHelper_nolock sets its restartCycle
	 * flag.
	 */
	public void initFileSystem() {
		server = context.getString(R.string.docServerAddress);
		osver = Build.VERSION.RELEASE;
		connection = new FSConnection(server);
		connection.userAgent = context.getString(R.string.UserAgent)
				+ context.getString(R.string.appVersionNumber);
		String deviceId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// The raw device id is replaced by the absolute value of its String hash code in decimal,
		// so a hash of -12345 gives "12345"; a null id is left null.
		if (deviceId != null) {
			int hashcode = Math.abs(deviceId.hashCode());
			deviceId = String.valueOf(hashcode);
		}
		VID = deviceId;
		connection.deviceId = context.getString(R.string.DeviceIdPrefix) + "-"
				+ deviceId;
		connection.clientName = context.getString(R.string.ClientName);
		contacts = new ArrayList<UserInfo>();
		spaceInfo = new SpaceInfo();
		localSpaceInfo = new SpaceInfo();
		forceOffline = false;
		reservedBufferSize = 1;
		lock = new ReentrantLock();
		loadLocalExtensions();
		// The current directory starts at the virtual root.
		currentDirectory = getRootId();
		localFilePath = context.getFilesDir() + "/tmp/fsbuffer";
		loggedin = false;
		realLoggedIn = false;
		resetMemeryCache();
		enableAutoSynchronizer = true;
		loadSession();
		uploader = new FSUploader(this);
		uploader.load();
		uploader.cleanupCompleted(0);
		synchronizer = new Synchronizer();
		synchronizer.initWithFileSystem(this);
	}

	private HashMap<String, List<String>> localSupportedFormats = new HashMap<String, List<String>>();
	private HashMap<String, String> wpsFormats = new HashMap<String, String>();
	private List<String> pictureFormats = new ArrayList<String>();
	private List<String> autoUpdateFormats = new ArrayList<String>();

	/**
	 * Each loader swallows IO and parse errors, so a missing or malformed asset leaves its
	 * collection empty or partly filled instead of stopping initialization.
	 */
	private void loadLocalExtensions() {
		initlocalSupportedFormats();
		initWPSFormats();
		initPictureFormats();
		initAutoUpdateFormats();
	}

	/**
	 * Fills wpsFormats from a key/value list: the node at i gives the key, the node at i + 1 gives
	 * the value, and for both the text of the first child is used when the node has children, or
	 * else the node's own value. replaceWPSExtension later uses this map to swap extensions.
	 */
	private void initWPSFormats() {
		try {
			DocumentBuilder docBuilder = XmlDocument
					.getDocumentBuilderFactory();
			Document doc = docBuilder.parse(context.getResources().getAssets()
					.open("WPSFormats.xml"));
			Element root = doc.getDocumentElement();

			Node nod = root.getChildNodes().item(1); // title and plist
			NodeList nodeList = nod.getChildNodes();
			// entries alternate between key and value nodes
			for (int i = 0; i < nodeList.getLength(); i++, i++) {
				Node nd = nodeList.item(i);
				String key = null;
				if (nd.hasChildNodes()) {
					key = nd.getChildNodes().item(0).getNodeValue();
				} else {
					key = nd.getNodeValue();
				}

				nd = nodeList.item(i + 1);
				if (nd.hasChildNodes()) {
					NodeList nodes = nd.getChildNodes();
					wpsFormats.put(key, nodes.item(0).getNodeValue());
				} else {
					wpsFormats.put(key, nd.getNodeValue());
				}
			}
		} catch (IOException e) {
		} catch (SAXException e) {
		} catch (ParserConfigurationException e) {
		}
	}

	/**
	 * Every child of the second root child adds one entry to pictureFormats: the text of its first
	 * child when it has children, or else its own node value.
	 */
	private void initPictureFormats() {
		try {
			DocumentBuilder docBuilder = XmlDocument
					.getDocumentBuilderFactory();
			Document doc = docBuilder.parse(context.getResources().getAssets()
					.open("PictureFormats.xml"));
			Element root = doc.getDocumentElement();

			Node nd = root.getChildNodes().item(1); // title and plist
			NodeList childNodeList = nd.getChildNodes();
			for (int j = 0; j < childNodeList.getLength(); j++) {
				Node itemNode = childNodeList.item(j);
				if (itemNode.hasChildNodes()) {
					NodeList nodes = itemNode.getChildNodes();
					pictureFormats.add(nodes.item(0).getNodeValue());
				} else {
					pictureFormats.add(itemNode.getNodeValue());
				}
			}

		} catch (IOException e) {
		} catch (SAXException e) {
		} catch (ParserConfigurationException e) {
		}
	}

	/**
	 * Same list format as the picture list; isAutoUpdateFormat looks up entry extensions in this
	 * list.
	 */
	private void initAutoUpdateFormats() {
		try {
			DocumentBuilder docBuilder = XmlDocument
					.getDocumentBuilderFactory();
			Document doc = docBuilder.parse(context.getResources().getAssets()
					.open("AutoUpdateFormats.xml"));
			Element root = doc.getDocumentElement();

			Node nd = root.getChildNodes().item(1); // title and plist
			NodeList childNodeList = nd.getChildNodes();
			for (int j = 0; j < childNodeList.getLength(); j++) {
				Node itemNode = childNodeList.item(j);
				if (itemNode.hasChildNodes()) {
					NodeList nodes = itemNode.getChildNodes();
					autoUpdateFormats.add(nodes.item(0).getNodeValue());
				} else {
					autoUpdateFormats.add(itemNode.getNodeValue());
				}
			}

		} catch (IOException e) {
		} catch (SAXException e) {
		} catch (ParserConfigurationException e) {
		}
	}

	/**
	 * Unlike the other loaders, this one reads pairs straight from the root's children: the node
	 * at i is a key and every child of the node at i + 1 adds one value to that key's list.
	 * isFileNeedConverion reads the SupportedOtherFormats key.
	 */
	private void initlocalSupportedFormats() {
		try {
			DocumentBuilder docBuilder = XmlDocument
					.getDocumentBuilderFactory();
			Document doc = docBuilder.parse(context.getResources().getAssets()
					.open("LocalSupportedFormats.xml"));
			Element root = doc.getDocumentElement();

			NodeList nodeList = root.getChildNodes();
			// entries alternate between key and value-list nodes
			for (int i = 0; i < nodeList.getLength(); i++, i++) {
				Node nd = nodeList.item(i);
				String key = null;
				if (nd.hasChildNodes()) {
					key = nd.getChildNodes().item(0).getNodeValue();
				} else {
					key = nd.getNodeValue();
				}

				nd = nodeList.item(i + 1);
				List<String> valuearry = new ArrayList<String>();
				NodeList childNodeList = nd.getChildNodes();
				for (int j = 0; j < childNodeList.getLength(); j++) {
					nd = childNodeList.item(j);
					if (nd.hasChildNodes()) {
						String value = nd.getChildNodes().item(0).getNodeValue();
						valuearry.add(value);
					} else {
						valuearry.add(nd.getNodeValue());
					}
				}
				localSupportedFormats.put(key, valuearry);
			}

		} catch (IOException e) {
		} catch (SAXException e) {
		} catch (ParserConfigurationException e) {
		}
	}

	/**
	 * Rebuilds the cache as a fixed skeleton: root, whose parent is itself, with home, share-in
	 * and share-out as children. The epoch update time on root and home makes checkNeedUpdate's
	 * 80-second freshness window never apply to them, because now minus 0 is far above 80000 ms.
	 */
	void resetMemeryCache() {
		if (null != buffer) {
			buffer.clear();
			buffer = null;
		}

		buffer = new ConcurrentHashMap<String, DirEntry>();
		DirEntry rootEntry = new DirEntry();
		rootEntry.fileId = getRootId();
		rootEntry.parent = rootEntry.fileId;
		rootEntry.name = getLocalizedString(R.string.liveSpaceRootName);
		rootEntry.type = FileType.FOLDER;
		rootEntry.updateTime = new Date(0);
		buffer.put(rootEntry.fileId, rootEntry);

		DirEntry home = new DirEntry();
		home.fileId = getHomeId();
		home.parent = rootEntry.fileId;
		home.name = getLocalizedString(R.string.myDocumentsRootName);
		home.type = FileType.FOLDER;
		home.updateTime = new Date(0);
		buffer.put(home.fileId, home);
		rootEntry.addChild(home.fileId);
		initSharing();
		// Contacts are reset together with the cache, so logout and reinitialization both drop
		// them.
		contacts = null;
		contacts = new ArrayList<UserInfo>();

		// With external storage mounted, the content buffer and the open-with folder move there;
		// otherwise localFilePath keeps its previous value and localSdcardPath keeps whatever it
		// had before.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String sdCardPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			localSdcardPath = sdCardPath + "/download/livespace";
			File file = new File(localSdcardPath);
			if (!file.isDirectory()) {
				file.mkdirs();
			}
			localFilePath = sdCardPath + "/.livespace/tmp/fsbuffer";
			nomediaFilePath = sdCardPath + "/.livespace/.nomedia";
		}

		// The nomedia folder is created only in the same pass that has to create the buffer
		// folder.
		File file = new File(localFilePath);
		if (!file.isDirectory()) {
			file.mkdirs();
			if (null != nomediaFilePath) {
				File nomedia = new File(nomediaFilePath);
				if (!nomedia.isDirectory()) {
					nomedia.mkdirs();
				}
			}
		}
	}

	/**
	 * Needs the root entry already in the buffer, so it is only called from resetMemeryCache after
	 * root is put in.
	 */
	void initSharing() {
		DirEntry rootEntry = getItemInfo(getRootId());

		DirEntry sharein = new DirEntry();
		sharein.fileId = getShareInId();
		sharein.parent = rootEntry.fileId;
		sharein.name = getLocalizedString(R.string.sharein_Name);
		sharein.type = FileType.FOLDER;
		buffer.put(sharein.fileId, sharein);

		DirEntry shareout = new DirEntry();
		shareout.fileId = getShareOutId();
		shareout.parent = rootEntry.fileId;
		shareout.name = getLocalizedString(R.string.shareout_Name);
		shareout.type = FileType.FOLDER;
		buffer.put(shareout.fileId, shareout);

		rootEntry.addChild(sharein.fileId);
		rootEntry.addChild(shareout.fileId);
	}

	/**
	 * Prefers the file actually stored in the entry's folder whose name body equals the file id,
	 * so a converted file such as abc/abc.png counts as a picture by its real extension; with no
	 * such file it falls back to the extension of the entry's name.
	 */
	public boolean isPicture(String fileId) {
		boolean result = false;
		DirEntry entry = getItemInfo(fileId);
		if (entry == null) {
			result = false;
		}else {
			String strFolder = localFilePath + File.separator + fileId;
			File file = new File(strFolder);
			String[] files = file.list();
			if (files != null) {
				for (String fileName : files) {
					String strFileNameBody = StringUtil
							.stringByDeletingPathExtension(fileName);
					if (strFileNameBody.equals(fileId)) {
						result = checkIsPictureByExtension(fileName);
						return result;
					}
				}
			}
			result = checkIsPictureByExtension(entry.name);
		}
		return result;
	}

	/**
	 * An exact, case-sensitive List.contains lookup of the extension.
	 */
	public boolean checkIsPictureByExtension(String strFileName) {
		String extension = StringUtil.pathExtension(strFileName);
		return pictureFormats.contains(extension);
	}

	public boolean isAutoUpdateFormat(DirEntry entry) {
		String strExt = StringUtil.pathExtension(entry.name);
		return autoUpdateFormats.contains(strExt);
	}

	/**
	 * The save request is queued before the synchronizer reference is dropped. Afterwards the
	 * format collections are null, so this instance must not be used again and callers go back
	 * through getInstance.
	 */
	public void termFileSystem() {
		postSaveSession();
		enableAutoSynchronizer = false;

		currentDirectory = null;
		server = null;
		synchronizer = null;
		contacts = null;
		spaceInfo = null;
		loggedin = false;
		realLoggedIn = false;
		forceOffline = true;
		isPasswordErroOnLogin=false;
		localSupportedFormats.clear();
		localSupportedFormats = null;
		wpsFormats.clear();
		wpsFormats = null;
		pictureFormats.clear();
		pictureFormats = null;
		autoUpdateFormats.clear();
		autoUpdateFormats = null;
		connection = null;
		dmInstance = null;
	}

	/**
	 * Persisted by saveSettings to the private file fsconfig with Java serialization; login stores
	 * the keys name, password and token here.
	 */
	private HashMap<String, String> settings = new HashMap<String, String>();

	/**
	 * On success the credentials are remembered or forgotten according to bRemember, and the token
	 * is handed to the connection. On a network error, a name and password equal to the remembered
	 * ones still log in offline with a null token, so isOffline reports true.
	 */
	public FSError login(String name, String password, boolean bRemember) {
		FSError r = loginHelper(name, password);
		if (r == FSError.FSE_OK) {
			if (bRemember) {
				settings.put("name", this.name);
				settings.put("password", this.password);
				settings.put("token", token);
			} else {
				settings.remove("name");
				settings.remove("password");
				settings.remove("token");
			}
			saveSettings();
			connection.setToken(token);
		} else if (r == FSError.FSE_NETWORK_ERROR) {
			String lastName = settings.get("name");
			String lastPassword = settings.get("password");
			// remembered credentials without network: continue offline
			if (name.equals(lastName) && password.equals(lastPassword)) {
				loggedin = true;
				token = null;
				r = FSError.FSE_OK;
			}
		}
		return r;
	}

	public String getLocalizedString(int resId) {
		return context.getString(resId);
	}

	/**
	 * A null or empty token means no usable server session, including offline logins.
	 */
	public boolean isOffline() {
		return (token == null || token.length() == 0);
	}

	public boolean isPasswordErroOnLogin=false;
	/**
	 * A null name or password fails without taking the lock. If a server login already succeeded,
	 * this returns OK without contacting the server again. A name-or-password error sets
	 * isPasswordErroOnLogin, which only logout and termFileSystem clear.
	 */
	public FSError loginHelper(String name, String password) {
		FSError result;
		if(null != name && null != password){
			result = FSError.FSE_OK;
			lock.lock();
			if(!realLoggedIn){
				result = loginHelper_nolock(name, password);
			}
			if(result == FSError.FSE_NAME_PASSWORD_ERROR){
				isPasswordErroOnLogin = true;
			}
			lock.unlock();
		}else{
			result = FSError.FSE_GENERAL_ERROR;
		}
		return result;
	}

	/**
	 * Name and password are stored before the server call, so they stay set even when the login
	 * fails; success also asks the synchronizer to restart its cycle.
	 */
	private FSError loginHelper_nolock(String name, String password) {
		this.name = name;
		this.password = password;
		try {
			FSConnection.LoginResult r = connection.login(name, password);
			token = r.token;
			nickname = r.nickname;
			loggedin = true;
			realLoggedIn = true;
			synchronizer.restartCycle = true;
		} catch (FSException e) {
			return e.getErrorCode();
		}
		return FSError.FSE_OK;
	}

	public boolean isLoggedin() {
		return loggedin;
	}
	
	/**
	 * Requires both an earlier successful server login and a connection that still reports itself
	 * connected.
	 */
	public boolean isRealLoggedIn(){
		return realLoggedIn && connection.isConnected();
	}

	/**
	 * Clears the credentials and flags, then clearSessionData wipes the stored settings, the
	 * cache, the persist store, the local content folders and the upload queue.
	 */
	public void logout() {
		loggedin = false;
		realLoggedIn = false;
		isPasswordErroOnLogin = false;
		this.name = null;
		this.password = null;
		spaceInfo = null;
		clearSessionData();
		token = null;
	}

	/**
	 * resetMemeryCache runs before the folders are deleted, so the skeleton folders exist again
	 * straight away, and it may also recreate the buffer folder that delFolder then removes.
	 */
	private void clearSessionData() {
		if (settings != null) {
			settings.clear();
			saveSettings();
		}
		resetMemeryCache();
		FSPersist persist = new FSPersist(context);
		persist.open();
		persist.clear();
		persist.close();
		FileUtil.delFolder(localFilePath);
		FileUtil.delFolder(localSdcardPath);
		if (null != nomediaFilePath) {
			FileUtil.delFolder(nomediaFilePath);
		}
		uploader.clear();
	}

	/**
	 * Overwrites fsconfig with the whole settings map; write errors are ignored, so a failed save
	 * leaves the earlier file.
	 */
	private void saveSettings() {
		try {
			FileOutputStream outStream = context.openFileOutput("fsconfig", Context.MODE_PRIVATE);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(outStream);
			objectOutputStream.writeObject(settings);
			outStream.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * When fsconfig is missing or unreadable, settings keeps the map it already had, empty on a
	 * fresh instance.
	 */
	private void loadSettings() {
		try {
			FileInputStream freader = context.openFileInput("fsconfig");
			ObjectInputStream objectInputStream = new ObjectInputStream(freader);
			settings = (HashMap<String, String>) objectInputStream.readObject();
			if (settings == null) {
				settings = new HashMap<String, String>();
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		}
	}

	/**
	 * Remembered credentials restore an offline logged-in state and the cached tree; realLoggedIn
	 * and the token stay unset until a server login.
	 */
	private void loadSession() {
		loadSettings();
		name = settings.get("name");
		password = settings.get("password");
		if (name != null && password != null) {
			loggedin = true;
			_loadBuffer();
		}
	}

	/**
	 * The flag is cleared in finally, so an exception while writing the buffer does not block
	 * later saves.
	 */
	public void saveSession() {
		if (!g_bSaveSession) {
			g_bSaveSession = true;
			saveSettings();
			uploader.save();
			try{
				_saveBuffer();
			}finally{
				g_bSaveSession = false;
			}
		}
	}

	public void loadBuffer() {
		_loadBuffer();
	}

	/**
	 * Persisted entries overwrite skeleton entries that have the same id, and the child links are
	 * then rebuilt from each entry's parent id. Root is skipped because it is its own parent, and
	 * entries whose parent is not cached stay unlinked.
	 */
	private void _loadBuffer() {
		FSPersist persist = new FSPersist(context);
		persist.open();
		if (persist.isTableExits()) {
			FSPersist.SQLiteIterator iterator = persist.readAll();
			while (iterator.next()) {
				DirEntry entry = iterator.get();
				if (entry == null)
					continue;
				buffer.put(entry.fileId, entry);
			}
			iterator.close();
			persist.close();
		} else {
			persist.close();
			return;
		}
		// rebuild the parent/child links
		for (DirEntry entry : buffer.values()) {
			if (entry.fileId.equals(entry.parent))
				continue;
			DirEntry parent = buffer.get(entry.parent);
			if (parent != null)
				parent.addChild(entry.fileId);
		}
	}

	/**
	 * Replaces the whole persisted table with the current buffer contents.
	 */
	private void _saveBuffer() {
		FSPersist persist = new FSPersist(context);
		persist.open();
		persist.clear();
		for (DirEntry entry : buffer.values()) {
			persist.insert(entry);
		}
		persist.close();
	}

	public SpaceInfo getSpaceInfo() {
		return spaceInfo;
	}

	public SpaceInfo getLocalSpaceInfo() {
		return localSpaceInfo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	private String nickname;

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Fixed virtual ids wrapped in double underscores so that isSpecialId recognises them.
	 */
	public String getRootId() {
		return "__KLIVE__";
	}

	public String getHomeId() {
		return "__HOME__";
	}

	public String getShareInId() {
		return "__SHAREIN__";
	}

	public String getShareOutId() {
		return "__SHAREOUT__";
	}

	/**
	 * Sharer folder ids are a share root id followed by a user id, for example "__SHAREIN__42",
	 * which does not end with "__" and so is not special.
	 */
	public boolean isSpecialId(String fileId) {
		return fileId.startsWith("__") && fileId.endsWith("__");
	}

	/**
	 * A null or empty id resolves to the root entry.
	 */
	public DirEntry getItemInfo(String fileId) {
		String s = (fileId == null || fileId.length() == 0) ? getRootId()
				: fileId;
		DirEntry p = buffer.get(s);
		return p;
	}

	/**
	 * Adds only unknown ids and never replaces an entry already cached.
	 */
	public void addEntry(DirEntry pEntry) {
		DirEntry p = getItemInfo(pEntry.fileId);
		if (p == null) {
			buffer.put(pEntry.fileId, pEntry);
		}
	}

	/**
	 * Returns the stored local path for a file, choosing the converted or native layout by its
	 * extension; it is null for unknown ids, folders, or content not on disk.
	 */
	public String getLocalFileURL(String fileId) {
		String url = null;
		DirEntry entry = getItemInfo(fileId);
		if (entry == null) {
			url = null;
		} else {
			boolean bConvert = isFileNeedConverion(entry.name);
			url = getFileStorageURL(fileId, bConvert, true);
		}
		return url;
	}

	/**
	 * The entry may be null here; getOpenWithFilePath then returns null.
	 */
	public String getLocalOpenWithFileURL(String fileId) {
		String url = null;
		DirEntry entry = getItemInfo(fileId);
		url = getOpenWithFilePath(entry, true);
		return url;
	}

	public String getFileStorageURL(String fileId, boolean bConvert, boolean bCheck) {
		DirEntry entry = getItemInfo(fileId);
		String strPath = getFileStoragePath(entry,bConvert,bCheck);
		return ((strPath == null) ? null : strPath);
	}

	public void requestUpdate(String fileId) {
		postRequest(fileId);
	}

	/**
	 * The request string is a file id; this path also reports a usage event for it.
	 */
	public void postRequest(String request) {
		postRequest(request, false);
	}

	/**
	 * Builds the report URL by plain concatenation of the type, the app and device tags, the OS
	 * release, VID and the product id, and queues it with the postRequest_accessURL: prefix
	 * instead of fetching it now.
	 */
	public void requestGA_forAlive(String type) {
		String strURL = getLocalizedString(R.string.RequestReportURL);
		String PID = context.getString(R.string.ProductID);
		KSLog.d("requestGA_forAlive", type);
		strURL = strURL + type + "&" + mAppName + "&" + mDevice + "&v=" + osver
				+ "&VID=" + VID + "&PID=" + PID;
		synchronizer.postRequest("postRequest_accessURL:" + strURL);
	}

	/**
	 * Appends the name's extension to the prefix, for example ("c_", "report.doc") gives "c_doc".
	 */
	public String getGAExtString(String strURL, String strName) {
		String strExt = StringUtil.pathExtension(strName);
		strURL = StringUtil.stringWithFormat("%s%s", strURL, strExt);
		return strURL;
	}

	/**
	 * Same as requestGA_forAlive but carries only VID and the product id after the type.
	 */
	public void requestGA(String type) {
		String strURL = getLocalizedString(R.string.RequestReportURL);
		KSLog.d("requestGA", type);
		String PID = context.getString(R.string.ProductID);
		strURL = strURL + type + "&VID=" + VID + "&PID=" + PID;
		synchronizer.postRequest("postRequest_accessURL:" + strURL);
	}

	public void postSaveSession() {
		synchronizer.postRequest("saveSession");
	}

	/**
	 * The request is always queued; unless it is automatic, opening a cached non-folder entry also
	 * queues a usage report tagged with c_ and the file's extension.
	 */
	public void postRequest(String request, boolean isAuto) {
		synchronizer.postRequest(request);
		if (!isAuto) {
			DirEntry entry = getItemInfo(request);
			if (entry != null) {
				if (FileType.FOLDER != entry.type) {
					String strURL = getGAExtString("c_", entry.name);
					requestGA(strURL);
				}
			}
		}
	}

	/**
	 * Fetches the URL and, if the response body is non-empty, treats that body as a second URL and
	 * fetches it as well; any failure, including null data, is ignored.
	 */
	public void postRequest_accessURL(String strURL) {
		byte[] data = FSUtil.getDataByURL(strURL);
		String strResultGA;
		try {
			strResultGA = new String(data, "UTF-8");

			if (strResultGA.length() > 0) {
				FSUtil.getDataByURL(strResultGA);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Builds localSdcardPath/<name> for file entries, splitting and rejoining the name's
	 * extension, and rejects names whose canonical path falls outside that folder. With bCheck,
	 * the file must exist and its lastModified must equal entry.modifyTime in milliseconds, or
	 * null is returned.
	 */
	public String getOpenWithFilePath(DirEntry entry, boolean bCheck) {
		String strFullPath = null;
		if (localSdcardPath != null && entry != null
				&& entry.type == FileType.FILE) {
			String ext = StringUtil.pathExtension(entry.name);
			String modifyfileName = StringUtil
					.stringByDeletingPathExtension(entry.name);
			String fileName = StringUtil.stringByAppendingPathExtension(
					modifyfileName, ext);
			strFullPath = StringUtil.stringByAppendingPathComponent(
					localSdcardPath, fileName);
			if (!isInsideFolder(localSdcardPath, strFullPath)) {
				return null;
			}
			if (bCheck) {
				File storeFile = new File(strFullPath);
				if (!storeFile.exists()) {
					strFullPath = null;
				} else {
					if (storeFile.lastModified() != entry.modifyTime.getTime()) {
						KSLog.d("entry modifyTime",
								"Time:" + entry.modifyTime.getTime());
						strFullPath = null;
					}
				}
			}
		}
		return strFullPath;
	}

	/**
	 * Only file entries get a path. In the converted layout an existing file in the entry's folder
	 * whose body equals the file id wins; otherwise the default is <id>.html, or <id>.<ext> for
	 * pictures. For id abc and name notes.doc this gives <localFilePath>/abc/abc.html, and for
	 * photo.jpg it gives abc/abc.jpg. The native layout uses the entry's name after
	 * replaceWPSExtension.
	 */
	private String getFileStoragePath(DirEntry entry,
			boolean bConvert, boolean bCheck) {
		String storagePath = null;
		if (entry != null && entry.type == FileType.FILE) {
			String strFolder = localFilePath + File.separator + entry.fileId;

			String strFullPath = null;
			if (bConvert) {
				File file = new File(strFolder);
				String[] files = file.list();
				if (files != null) {
					for (String strFileName : files) {
						String strFileNameBody = StringUtil
								.stringByDeletingPathExtension(strFileName);
						if (strFileNameBody.equals(entry.fileId)) {
							strFullPath = StringUtil
									.stringByAppendingPathComponent(strFolder,
											strFileName);
							break;
						}
					}
				}
				if (strFullPath == null) {
					String strExtension = "html";
					if (checkIsPictureByExtension(entry.name)) {
						strExtension = StringUtil.pathExtension(entry.name);
					}

					strFullPath = StringUtil.stringWithFormat(strFolder + "/%s.%s",
							entry.fileId, strExtension);
				}
			} else {
				strFullPath = StringUtil.stringByAppendingPathComponent(
						strFolder, replaceWPSExtension(entry.name));
			}

			// Names containing parent-directory parts can resolve outside the buffer, and those
			// paths are refused here.
			if (!isInsideFolder(localFilePath, strFullPath)) {
				return null;
			}

			if(bCheck){
				File file = new File(strFullPath);
				if(!file.exists()){
					return null;
				}
			}
			storagePath = strFullPath;
		}
		return storagePath;
	}

	/**
	 * Compares canonical paths, which resolve parent-directory segments and links, and requires a
	 * separator after the base, so /data/base2/x is not inside /data/base and the base itself is
	 * not inside itself; a null argument or a resolution error counts as outside.
	 */
	private static boolean isInsideFolder(String strBase, String strPath) {
		if (strBase == null || strPath == null) {
			return false;
		}
		try {
			String basePath = new File(strBase).getCanonicalPath();
			String targetPath = new File(strPath).getCanonicalPath();
			return targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * If wpsFormats maps extension X to Y, a name a.X becomes a.Y; names with unmapped extensions
	 * are returned unchanged.
	 */
	private String replaceWPSExtension(String strFileName) {
		String ksExt = StringUtil.pathExtension(strFileName);
		String msExt = wpsFormats.get(ksExt);
		if (null != msExt) {
			String fileBody = StringUtil
					.stringByDeletingPathExtension(strFileName);
			String strNewFileName = StringUtil.stringByAppendingPathExtension(
					fileBody, msExt);
			return strNewFileName;
		}
		return strFileName;
	}

	/**
	 * A file needs server-side conversion unless its extension is listed under
	 * SupportedOtherFormats.
	 */
	private boolean isFileNeedConverion(String path) {
		String extension = StringUtil.pathExtension(path);
		List<String> other = localSupportedFormats.get("SupportedOtherFormats");
		int index = other.indexOf(extension);
		return (index < 0);
	}

	/**
	 * Fetches the full shared listing for one direction, empties the child lists of the existing
	 * sharer folders while keeping the folders themselves, re-adds each shared item through
	 * _parseSharedFile, and stamps the share root's update time. A failed fetch leaves the tree
	 * untouched.
	 */
	public FSError asmGetAllSharedFiles(boolean bToMe) {
		List<SharedDirEntry> files;
		try {
			files = connection.asmGetAllSharedFiles(bToMe);
			KSLog.d("asmGetAllSharedFiles: ", "parseSharedItemInfo: ");
		} catch (FSException e) {
			KSLog.d("error", "asmGetAllSharedFiles");
			return e.getErrorCode();
		}

		if (files == null) {
			return FSError.FSE_ERROR;
		}

		DirEntry shareRoot;
		if (bToMe)
			shareRoot = getItemInfo(getShareInId());
		else
			shareRoot = getItemInfo(getShareOutId());
		if (shareRoot == null) {
			return FSError.FSE_ERROR;
		}

		// clear
		if(null!=shareRoot.children){
			for (String sharerId : shareRoot.children){
				DirEntry sharer = buffer.get(sharerId);
				if(sharer != null){
					sharer.children.clear();
				}
			}
		}

		for (SharedDirEntry sharedFile : files) {
			_parseSharedFile(sharedFile, shareRoot);
		}
		shareRoot.updateTime = new Date();
		return FSError.FSE_OK;
	}

	/**
	 * Shared-in items replace any cached entry but keep its update time and children. Shared-out
	 * items are added only when not already cached, and otherwise just mark the existing entry as
	 * shared out. Every sharer gets a virtual folder under the share root, and top-level items are
	 * linked into each of them.
	 */
	private void _parseSharedFile(SharedDirEntry file, DirEntry shareRoot) {
		if (shareRoot == null)
			return;
		boolean bShareIn = shareRoot.fileId.equals(getShareInId());
		if (bShareIn) {
			file.shareType = ShareType.ShareIn;

			DirEntry oldEntry = buffer.get(file.fileId);
			if (oldEntry != null) {
				file.updateTime = oldEntry.updateTime;
				if (oldEntry.children != null) {
					file.children = oldEntry.children;
				}
			}
			buffer.put(file.fileId, file);
		} else {
			file.shareType = ShareType.ShareOut;
			DirEntry myfile = getItemInfo(file.fileId);
			if (myfile == null) {
				buffer.put(file.fileId, file);
			} else {
				myfile.shareType = file.shareType;
			}
		}

		FileShareInfo fileShareInfo = new FileShareInfo();
		List<ShareInfo> siSharers = new ArrayList<ShareInfo>();
		DirEntry sharer = null;
		// each sharer gets a virtual folder under the share root
		for (ShareInfo si : file.sharers) {
			siSharers.add(si);
			// The sharer folder id is the share root id followed by the user id, so the same user
			// gets separate folders under share-in and share-out.
			String sharer_fileId = shareRoot.fileId + si.userId;
			sharer = buffer.get(sharer_fileId);
			if (sharer == null) {
				sharer = new DirEntry();
				sharer.fileId = sharer_fileId;
				buffer.put(sharer.fileId, sharer);
			}
			sharer.parent = shareRoot.fileId;
			sharer.name = si.email;
			sharer.type = FileType.FOLDER;
			sharer.modifyTime = new Date();
			sharer.updateTime = new Date();

			shareRoot.addChild(sharer.fileId);
			if (file.parent == null) {
				sharer.addChild(file.fileId);
			}
		}
		fileShareInfo.setSharers(siSharers);

		// A top-level shared-in item takes the last sharer's folder as its parent; a nested one is
		// linked to its parent, with a placeholder folder created when that parent is not cached
		// yet.
		if (bShareIn) {
			if (file.parent == null) {
				file.parent = sharer.fileId;
			} else {
				DirEntry pParent = buffer.get(file.parent);
				if (pParent == null) {
					pParent = new DirEntry();
					pParent.type = FileType.FOLDER;
					pParent.fileId = file.parent;
					buffer.put(pParent.fileId, pParent);
				}
				pParent.addChild(file.fileId);
			}
		}
	}

	/**
	 * Decides in this order: unknown id or a file with no local content needs an update; an entry
	 * refreshed less than 80 s ago does not; folders always do; files modified after their last
	 * update do; special ids and the empty id do. Anything else is checked against the server's
	 * modify time. For example, an update 30 s ago gives nTime 30000, so the result is false,
	 * while a negative gap, as after a clock change, skips this shortcut.
	 */
	public boolean checkNeedUpdate(String fileId) {
		boolean bUpdate;
		DirEntry currentEntry = getItemInfo(fileId);
		if (currentEntry == null) {
			return true;
		}

		if (currentEntry != null && currentEntry.type == FileType.FILE) {
			boolean bConvert = isFileNeedConverion(currentEntry.name);
			String strFileStoragePath = getFileStoragePath(currentEntry, bConvert,
					true);
			if (strFileStoragePath == null) {
				return true;
			}
		}

		if (currentEntry.updateTime != null) {
			Date now = new Date();
			long nTime = now.getTime() - currentEntry.updateTime.getTime();
			KSLog.d("LiveSpace", "nTime = " + nTime);
			if (nTime > 0 && nTime < 80000) {
				return false;
			}
		}
		if (currentEntry.type == FileType.FOLDER) {
			bUpdate = true;
		}else{
			if(currentEntry.modifyTime.after(currentEntry.updateTime)){
				bUpdate = true;
			}else{
				if (isSpecialId(fileId)) {
					bUpdate = true;
				} else if (fileId.length() == 0) {
					bUpdate = true;
				} else {
					DirEntry entry;
					try {
						if (currentEntry.shareType == ShareType.ShareIn) {
							entry = connection.asmGetSharedFileInfo(fileId);
						} else {
							entry = connection.getItemInfo(fileId);
						}
					} catch (FSException e) {
						currentEntry.errorCount++;
						return false;
					}
					bUpdate = false;

					// This is the same cached entry as currentEntry, so it is non-null here.
					DirEntry oldEntry = buffer.get(fileId);
					if (oldEntry == null) {
						bUpdate = true;
					}

					if (entry.modifyTime.getTime() != oldEntry.modifyTime.getTime()) {
						bUpdate = true;
					}

					if (entry.modifyTime.after(oldEntry.updateTime)) {
						bUpdate = true;
					}
				}
			}
		}
		return bUpdate;
	}

	public void updateHome() {
		String fileId = getHomeId();
		updateFolderHierarchy(fileId);
	}

	/**
	 * Refreshes a folder and then recurses into its children; the updating flag on the folder
	 * keeps a cycle of parent and child ids from re-entering it while its children are walked.
	 * Folders that checkNeedUpdate considers fresh are skipped together with everything below
	 * them.
	 */
	public void updateFolderHierarchy(String folderId) {
		DirEntry entry = getItemInfo(folderId);
		if (entry == null || entry.type != FileType.FOLDER || !checkNeedUpdate(folderId))
			return;
		updateItem(folderId);
		// The entry is fetched again because a refresh can replace cached entries in the buffer.
		entry = getItemInfo(folderId);
		if (entry != null && entry.type == FileType.FOLDER && !entry.updating) {
			entry.updating = true;
			for (String childId : entry.children) {
				updateFolderHierarchy(childId);
			}
			entry.updating = false;
		}
	}

	/**
	 * The updating flag makes a re-entrant or overlapping update of the same entry a no-op.
	 */
	public void updateItem(String fileId) {
		DirEntry entry = getItemInfo(fileId);
		if (entry == null) {
			return;
		}
		if (!entry.updating) {
			entry.updating = true;
			updateItemInternal(fileId, entry);
			entry.updating = false;
		}
	}

	/**
	 * After more than 15 consecutive failures the entry is no longer refreshed until something
	 * resets errorCount. Root is never refreshed itself; the share roots reload the shared
	 * listing, sharer folders are skipped, files fetch their content and folders re-list. The
	 * result resets or increments errorCount.
	 */
	public void updateItemInternal(String fileId, DirEntry entry) {
		boolean bUpdate;
		KSLog.d("LiveSpace", "Update: " + entry.name);
		if (entry.errorCount > 15) {
			return;
		}
		FSError result;
		if (fileId.equals(getRootId())) {
			return;
		}

		bUpdate = checkNeedUpdate(fileId);
		if (!bUpdate) {
			KSLog.d("LiveSpace", "file & folder " + entry.name
					+ " needn't updating");
			return;
		}
		if (fileId.equals(getShareInId())) {
			asmGetAllSharedFiles(true);
			return;
		}
		if (fileId.equals(getShareOutId())) {
			asmGetAllSharedFiles(false);
			return;
		}
		if (getShareInId().equals(entry.parent)
				|| getShareOutId().equals(entry.parent)) {
			return;
		}

		result = FSError.FSE_GENERAL_ERROR;
		if (entry.type == FileType.FILE) {
			result = updateItem_file(entry);
		} else if (entry.type == FileType.FOLDER) {
			// folders shared with us are refreshed through the shared file listing
			if (entry.shareType != ShareType.ShareNone
					&& entry.shareType != ShareType.ShareOut) {
				result = asmGetAllSharedFiles(true);
			} else {
				result = readDirectoryRaw(entry);
			}
		}
		if (result != FSError.FSE_OK) {
			entry.errorCount++;
		} else {
			entry.errorCount = 0;
		}
	}

	/**
	 * Convertible files go through the html package path; others are downloaded as they are into
	 * their native path, and a path refused by the folder check fails with a general error.
	 */
	private FSError updateItem_file(DirEntry entry) {
		FSError result = FSError.FSE_OK;

		if (entry == null) {
			return result;
		}

		String strFullPath;
		boolean bConvert = isFileNeedConverion(entry.name);
		if (bConvert) {
			result = updateItem_convert(entry);
		} else {
			strFullPath = getFileStoragePath(entry, false, false);
			if (strFullPath == null) {
				return FSError.FSE_GENERAL_ERROR;
			}
			FSError dresult = downloadFile(entry.fileId, strFullPath);
			result = dresult;
		}
		return result;
	}

	/**
	 * Downloads a zip package into the entry's folder, unpacks it, deletes the zip and renames the
	 * resulting page or picture to the id-based name that getFileStoragePath looks for. An
	 * unpacking error is only printed, so the rename step decides the result, and updateTime is
	 * set only on full success.
	 */
	private FSError updateItem_convert(DirEntry entry) {

		String strFolder = localFilePath + File.separator + entry.fileId;
		if (!isInsideFolder(localFilePath, strFolder)) {
			return FSError.FSE_GENERAL_ERROR;
		}
		String strZipFile = strFolder + File.separator + "conversion.zip";
		FSError result = getHtmlPackage(entry.fileId, strZipFile);
		if (result == FSError.FSE_OK) {
			try {
				ZipArchive.upZipFileTo(new File(strZipFile), strFolder);
			} catch (Exception e) {
				e.printStackTrace();
			}
			File file = new File(strZipFile);
			if (file.exists()) {
				file.delete();
			}
			result = __rename_converted_file(strFolder, entry);
			if (result == FSError.FSE_OK) {
				entry.updateTime = new Date();
			}
		}
		return result;
	}

	/**
	 * Returns null on any connection error.
	 */
	public String requestDownload(String fileId) {
		String url = null;
		try {
			url = connection.requestDownload(fileId);
		} catch (FSException e) {
		}
		return url;
	}

	/**
	 * Gets a download URL, then either streams the response into the file when checkHttpdown
	 * accepts the connection, or reads the whole body into memory. Only a successful write stamps
	 * the entry's update time.
	 */
	private FSError downloadFile(String fileId, String fileName) {
		FSError result;
		String strURL;
		try {
			strURL = connection.requestDownload(fileId);
		} catch (FSException e) {
			return FSError.FSE_ERROR;
		}
		if (strURL == null) {
			result = FSError.FSE_NETWORK_ERROR;
		} else {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(strURL).openConnection();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if(connection.checkHttpdown(conn)){
				//直接从InputStream 下载
				boolean b = connection.httpdown(conn, fileName);
				if (b) {
					DirEntry entry = getItemInfo(fileId);
					if (entry != null) {
						entry.updateTime = new Date();
					}
				}
				conn.disconnect();
				result = b ? FSError.FSE_OK : FSError.FSE_CANNOTWRITEFILE;
			}else{
				//转换成byte[] 从byte[]下载
				conn.disconnect();
				byte[] data;
				data = connection.httpGet(strURL);
				if (data == null) {
					result = FSError.FSE_NETWORK_ERROR;
				} else {

					DirEntry entry = getItemInfo(fileId);
					// A body whose length differs from the entry's size may be an error reply: a
					// wss document with a non-OK result is returned as that error instead of being
					// written.
					if (entry != null && entry.size != data.length) {
						// the response may be a wss error document
						XmlDocument xml = XmlDocument
								.xmlFromData(data);
						if (xml != null
								&& xml.getRoot().getName().equals("wss")) {
							XmlNode resultNode = xml.getRoot()
									.getFirstChildByName("result");
							if (resultNode != null) {
								result = FSConnection.parseResult(resultNode.content());
								if (result != FSError.FSE_OK) {
									return result;
								}
							}
						}
					}

					// A failed write is retried once after pruning up to 100 MiB of the local
					// buffer.
					boolean b = FSUtil.writeDataToFile(data, fileName);
					if (!b) {
						pruneLocalFileBuffer(100 * 1024 * 1024, true);
						b = FSUtil.writeDataToFile(data, fileName);
					}
					if (b) {
						if (entry != null) {
							entry.updateTime = new Date();
						}
					}
					result = b ? FSError.FSE_OK : FSError.FSE_CANNOTWRITEFILE;
				}
			}
		}

		return result;
	}

	public void pruneLocalFileBuffer(int nMaxSizeToClear) {
		pruneLocalFileBuffer(nMaxSizeToClear, false);
	}

	/**
	 * 0 does nothing and -1 wipes both content folders and zeroes the local used size. Otherwise
	 * each top-level folder is measured and deleted in ComparatorBufferEntry order until the
	 * cleared total exceeds the limit, or, for automatic prunes, until the remainder is at or
	 * below reservedBufferSize. With a 100 MiB limit and folders of 60 and 50 MiB, both go,
	 * because the check after the first sees 60 MiB cleared, which is not over 100.
	 */
	public void pruneLocalFileBuffer(int nMaxSizeToClear, boolean isAuto) {
		if (nMaxSizeToClear == 0) {
			return;
		} else if (nMaxSizeToClear == -1) {
			FileUtil.delAllFile(localFilePath);
			FileUtil.delAllFile(localSdcardPath);
			localSpaceInfo.used = 0;
			return;
		}

		File file = new File(this.localFilePath);
		long nTotalBufferSize = 0;
		List<BufferEntry> dirs = new ArrayList<BufferEntry>();
		File temp = null;
		File[] dirFiles = file.listFiles();
		for (int i = 0; i < dirFiles.length; i++) {
			temp = dirFiles[i];
			BufferEntry bEntry = new BufferEntry();
			bEntry.strFullPath = temp.getPath();
			bEntry.nTotalSize = calc_dir_size(temp);
			bEntry.date = new Date(temp.lastModified());
			dirs.add(bEntry);

			nTotalBufferSize += bEntry.nTotalSize;
		}

		if (nTotalBufferSize < reservedBufferSize && isAuto) {
			return;
		}

		Collections.sort(dirs, new ComparatorBufferEntry());

		int nCleared = 0;
		for (int i = 0; i < dirs.size(); i++) {
			BufferEntry bEntry = dirs.get(i);
			FileUtil.delFolder(bEntry.strFullPath);
			nTotalBufferSize -= bEntry.nTotalSize;
			if (nTotalBufferSize <= reservedBufferSize && isAuto) {
				break;
			}
			nCleared += bEntry.nTotalSize;
			if (nCleared > nMaxSizeToClear) {
				break;
			}
		}

		// The local used size drops by the requested amount, not the measured amount, and is
		// clamped at zero.
		localSpaceInfo.used -= nMaxSizeToClear;
		if (localSpaceInfo.used < 0) {
			localSpaceInfo.used = 0;
		}
	}

	/**
	 * Sums file lengths recursively; a plain file returns its own length and a missing path
	 * returns 0.
	 */
	private long calc_dir_size(File dirFile) {
		long nTotalSize = 0;
		if (dirFile.isDirectory()) {
			File[] list = dirFile.listFiles();
			for (int i = 0; i < list.length; i++) {
				if (list[i].isFile()) {
					nTotalSize += list[i].length();
				} else if (list[i].isDirectory()) {
					nTotalSize += calc_dir_size(list[i]);
				}
			}
		} else if (dirFile.isFile()) {
			nTotalSize += dirFile.length();
		}

		return nTotalSize;
	}

	/**
	 * For a directory this deletes only the plain files directly inside it, leaving subfolders and
	 * the directory itself.
	 */
	static void _remove_file(String strFilePath) {
		File file = new File(strFilePath);
		if (file.isFile()) {
			file.delete();
		} else if (file.isDirectory()) {
			File[] list = file.listFiles();
			for (File temp : list) {
				if (temp.isFile()) {
					temp.delete();
				}
			}
		}
	}

	/**
	 * Picks the first file with an html extension in any letter case. A normal page is renamed to
	 * <id>.html; a page that only wraps one picture is replaced by that picture renamed to
	 * <id>.<ext>, and the page and its .files folder are deleted. Both results match the names
	 * getFileStoragePath searches for.
	 */
	private FSError __rename_converted_file(String strFolder, DirEntry entry) {
		File file = new File(strFolder);
		String[] files = file.list();
		FSError result;
		if (files != null) {
			String strHtmlFileName = null;
			for (String strFile : files) {
				String strExt = StringUtil.pathExtension(strFile);
				if (strExt.toLowerCase().equals("html")) {
					strHtmlFileName = strFile;
					break;
				}
			}

			if (strHtmlFileName == null) {
				result = FSError.FSE_GENERAL_ERROR;
				return result;
			}

			if (!__is_picture(strFolder, strHtmlFileName)) {
				String strSrc = StringUtil.stringByAppendingPathComponent(
						strFolder, strHtmlFileName);
				String strDst = StringUtil.stringWithFormat(strFolder
						+ "/%s.html", entry.fileId);
				result = __rename_file(strSrc, strDst);
				return result;
			} else {
				// the converted page only wraps a single picture: keep the picture itself
				String strHtmlFileNameBody = StringUtil
						.stringByDeletingPathExtension(strHtmlFileName);
				String strPictureFolder = StringUtil.stringWithFormat(
						strFolder + "/%s.files", strHtmlFileNameBody);
				files = new File(strPictureFolder).list();
				if (files != null && files.length == 1) {

					String strPictureFileName = files[0];
					String strSrc = StringUtil.stringByAppendingPathComponent(
							strPictureFolder, strPictureFileName);
					String strDestName = StringUtil
							.stringByAppendingPathExtension(entry.fileId,
									StringUtil.pathExtension(strPictureFileName));

					String strDest = StringUtil.stringByAppendingPathComponent(
							strFolder, strDestName);
					result = __rename_file(strSrc, strDest);
					if (result == FSError.FSE_OK) {
						FileUtil.delFile(StringUtil.stringByAppendingPathComponent(
								strFolder, strHtmlFileName));
						FileUtil.delFolder(strPictureFolder);
					}
					return result;
				} else {
					result = FSError.FSE_GENERAL_ERROR;
					return result;
				}
			}
		} else {
			result = FSError.FSE_GENERAL_ERROR;
			return result;
		}
	}

	/**
	 * Fails when the source is missing or File.renameTo reports failure.
	 */
	private static FSError __rename_file(String strSrc, String strDest) {
		File file = new File(strSrc);
		if (!file.exists()) {
			return FSError.FSE_GENERAL_ERROR;
		}

		if (!file.renameTo(new File(strDest))) {
			return FSError.FSE_GENERAL_ERROR;
		}
		return FSError.FSE_OK;
	}

	/**
	 * A page counts as a picture wrapper only if it is at most 100 KiB, has a short body, and has
	 * a companion <name>.files folder holding exactly one file with a picture extension.
	 */
	private boolean __is_picture(String strFolder, String strHtmlFileName) {
		boolean result;
		String strHtmlPath = StringUtil.stringByAppendingPathComponent(
				strFolder, strHtmlFileName);

		File file = new File(strHtmlPath);
		if (file.length() > 100 * 1024) {
			return false;
		}

		byte[] data = FSUtil.getDatabyFileName(strHtmlPath);
		if (data == null) {
			return false;
		}

		if (!__is_picture_html(data)) {
			return false;
		}

		String strNameBody = StringUtil.stringByDeletingPathExtension(strHtmlFileName);
		String strPictureFolder = StringUtil.stringWithFormat(strFolder
				+ "/%s.files", strNameBody);
		String[] files = new File(strPictureFolder).list();
		if (files != null && files.length == 1) {
			String strPictureFile = files[0];

			result = checkIsPictureByExtension(strPictureFile);
			return result;

		} else {
			return false;
		}
	}

	/**
	 * Decodes with the platform default charset and measures from the start of <body> to the start
	 * of </body>, so <body> at 100 and </body> at 250 gives 150, which passes. A body tag with
	 * attributes, or tags in upper case, is not found and gives false.
	 */
	public static boolean __is_picture_html(byte[] data) {

		if (data == null) {
			return false;
		}

		String strHTML = new String(data);

		int rgBody1 = strHTML.indexOf("<body>");
		int rgBody2 = strHTML.indexOf("</body>");

		if (rgBody1 == -1 || rgBody2 == -1) {
			return false;
		}

		// a picture-only page has a very short body
		if ((rgBody2 - rgBody1 > 200)) {
			return false;
		}
		return true;
	}

	/**
	 * Keeps the previous remote space info when the server returns none. Local used is measured
	 * from the buffer folder, and the limit 10*1024*1024*1024.0 is computed in double, so it is
	 * 10737418240 bytes without int overflow; above it 100 MiB is pruned and automatic sync is
	 * turned off.
	 */
	public void updateSpaceInfo() {
		SpaceInfo si = connection.getSpace();
		if (si != null) {
			spaceInfo = si;
		}
		SpaceInfo localInfo = new SpaceInfo();
		localInfo.total = 0;

		long su = calc_dir_size(new File(localFilePath));
		localInfo.used = su;
		if (localInfo.used > 10 * 1024 * 1024 * 1024.0) {
			pruneLocalFileBuffer(100 * 1024 * 1024);
			enableAutoSynchronizer = false;
		}

		localSpaceInfo = localInfo;
	}

	/**
	 * Keeps the previous contacts when the call fails or returns null.
	 */
	public void updateContacts() {
		try {
			List<UserInfo> users = connection.asmGetRecentReceiver();
			if (users != null) {
				contacts = users;
			}
		} catch (FSException e) {
		}
	}

	/**
	 * The queued string's part after onRequestServerCall: has the func:body form that
	 * onRequestServerCall splits. The cache is updated at once, but only when the parent is cached
	 * and not being updated; otherwise the entry stays until a later refresh.
	 */
	public void deleteFile(String fileId) {
		String strBody = "<?xml version=\"1.0\" ?><xLive><token>" + token
				+ "</token><fileId>" + fileId + "</fileId></xLive>";
		String str = "onRequestServerCall:delete:" + strBody;
		synchronizer.postRequest(str);
		DirEntry entry = getItemInfo(fileId);
		if (entry == null) {
			return;
		}
		DirEntry pentry = getItemInfo(entry.parent);
		if (pentry != null && !pentry.updating) {
			pentry.updating = true;
			pentry.children.remove(fileId);
			pentry.updating = false;
			buffer.remove(fileId);
		}
	}

	/**
	 * Splits at the first colon only, so "delete:<xml...>" gives the function name delete and
	 * keeps any later colons in the body.
	 */
	public FSError onRequestServerCall(String arg) {
		KSLog.d("onRequestServerCall", arg);
		int pos = (arg == null) ? -1 : arg.indexOf(":");
		if (pos < 0) {
			return FSError.FSE_ERROR;
		}

		String func = arg.substring(0, pos);
		String strBody = arg.substring(pos + 1);

		Document xml = connection.serverCall(func, strBody);
		FSError e = FSConnection.parseResult(xml);
		return e;
	}

	public String newFolderImpl(String parentId, String strName) {
		return connection.newFolder(parentId, strName);
	}

	/**
	 * Compares id, name, type, parent, size, sha1 and modify time; update time, children and share
	 * type are ignored.
	 */
	public static boolean _direntry_equal(DirEntry entry1, DirEntry entry2) {
		if (!entry1.fileId.equals(entry2.fileId))
			return false;
		if (!entry1.name.equals(entry2.name))
			return false;
		if (entry1.type != entry2.type)
			return false;
		if (!entry1.parent.equals(entry2.parent))
			return false;
		if (entry1.size != entry2.size)
			return false;
		if (!entry1.sha1.equals(entry2.sha1))
			return false;
		if (!entry1.modifyTime.equals(entry2.modifyTime))
			return false;
		return true;
	}

	/**
	 * Home is listed with the empty id, which the connection treats as the top level. Listed
	 * entries inherit the cached update time and children of entries already known, and the
	 * folder's child list is replaced as a whole, so entries no longer listed stay in the buffer
	 * but unlinked.
	 */
	public FSError readDirectoryRaw(DirEntry dirInfo) {
		KSLog.d("LiveSpace", "readDirectoryRaw: " + dirInfo.name);

		if (dirInfo != null) {
			String fileId = dirInfo.fileId;
			if (fileId.equals(getHomeId())) {
				fileId = "";
			}
			List<DirEntry> c;
			try {
				long t1 = System.currentTimeMillis();
				c = connection.dir(fileId);
				KSLog.d("Directory dir time", String.valueOf(System.currentTimeMillis()-t1));
			} catch (FSException e) {
				KSLog.d("LiveSpace", "dir error: " + e.getErrorCode());
				return e.getErrorCode();
			}
			KSLog.d("LiveSpace", "dir: " + dirInfo.name + ", " + c.size() + " items");
			// keep the local update time and children of known entries
			for (DirEntry entry : c) {
				if (entry != null && entry.fileId != null) {
					DirEntry oldEntry = getItemInfo(entry.fileId);
					if (oldEntry != null) {
						entry.updateTime = oldEntry.updateTime;
						if (oldEntry.children != null) {
							entry.children = oldEntry.children;
						}
					}
				}
			}

			// Iterators of a CopyOnWriteArrayList never throw ConcurrentModificationException, so
			// a walk over the old or new child list is not broken by this swap.
			CopyOnWriteArrayList<String> children = new CopyOnWriteArrayList<String>();
			for (DirEntry entry : c) {
				if (entry != null && entry.fileId != null) {
					children.add(entry.fileId);
					buffer.put(entry.fileId, entry);
				}
			}
			dirInfo.children = children;
			dirInfo.updateTime = new Date();
			return FSError.FSE_OK;
		}
		return FSError.FSE_GENERAL_ERROR;
	}

	/**
	 * The conversion URL comes from a resource format filled with the token, the file id and the
	 * OS release, plus a suff parameter with the name's extension. If the stream reports more than
	 * 1000 bytes available it is streamed to disk; otherwise the URL is fetched again into memory
	 * and a dsAgent document is taken as a conversion failure.
	 */
	public FSError getHtmlPackage(String fileId, String strPath) {
		String strExt = null;
		DirEntry entry = getItemInfo(fileId);
		if (null != entry) {
			strExt = StringUtil.pathExtension(entry.name);
		}
		String strURL = context.getString(R.string.DSAgentServerAddress);
		strURL = StringUtil.stringWithFormat(strURL, token, fileId,osver);
		if (strExt != null && strExt.length() > 0) {
			strURL = StringUtil.stringWithFormat(strURL + "&suff=%s", strExt);
		}

		long size = 0;
		InputStream in = null;
		try {
			in = new URL(strURL).openStream();
			size = in.available();
		} catch (Exception e) {

		}
		if (size > 1000) {
			boolean b = connection.httpdown(in, strPath);
			return b ? FSError.FSE_OK : FSError.FSE_CANNOTWRITEFILE;
		}

		byte[] array = FSUtil.getDataByURL(strURL);
		if (null == array) {
			return FSError.FSE_CONVERSION_ERROR;
		}
		// a dsAgent document means the conversion failed
		XmlDocument xml = XmlDocument.xmlFromData(array);
		if (!(xml == null || xml.getRoot() == null || !xml
				.getRoot().getName().equals("dsAgent"))) {
			return FSError.FSE_CONVERSION_ERROR;
		}

		boolean b = FSUtil.writeDataToFile(array, strPath);
		return b ? FSError.FSE_OK : FSError.FSE_GENERAL_ERROR;
	}

	/**
	 * Turning sync off also empties the queued requests, so work posted earlier does not run
	 * later.
	 */
	public void setEnableAutoSynchronizer(boolean b) {
		if (!b) {
			synchronizer.clearQueue(); // remove all request in queue
		}
		enableAutoSynchronizer = b;
	}
}
