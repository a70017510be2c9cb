/*
 * Holds the app-wide state shared by every screen: the file system, a reference-counted pool of
 * view data, the icon pool, icon lists read from an XML asset, settings, crash state and
 * per-folder maps. onCreate tunes the heap and then calls initialize, which builds these objects
 * in a fixed order, loads saved state and picks the sync mode from the network type. doLogin,
 * doLogout and terminate move state between memory and two SharedPreferences files. Settings and
 * crash state are loaded only once the file system reports a login.
 */
package cn.norvavio.livespace;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import cn.norvavio.livespace.fs.DmFileSystem;
import cn.norvavio.livespace.fs.XmlDocument;
import cn.norvavio.livespace.view.ImageIconPool;

import dalvik.system.VMRuntime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Switcher extends Application {
	public final static String		PREFS_NAME_PrefsFileAppSettings	= "application_persist";
	public final static String		PREFS_NAME_PrefsFileAppCRASHSTATE	= "application_crashstate";
	/**
	 * Passed to VMRuntime in onCreate: a target heap utilization of 0.75 and a minimum heap of
	 * 6*1024*1024 = 6,291,456 bytes.
	 */
	private final static float		TARGET_HEAP_UTILIZATION	= 0.75f;
	private final static int		CWJ_HEAP_SIZE			= 6*1024*1024;

	public ImageIconPool 			images;

	public ViewDataPool				viewDataPool;

	public List<List<String>>		supportedIcons;

	public HashMap<String, String>	parentFolderIdMap;
	public boolean					firstPopFilelist			= true;
	public boolean					hasUpdateUploadFolder		= false;
	/**
	 * Built in the constructor rather than in initialize, so it exists before onCreate runs;
	 * doLogout clears it and terminate sets it to null.
	 */
	public Map<String, Map<String, Integer>> folder_fileIDToPositionMap;
	protected AppSettings			settings;
	private AppCrashState			crashStates;
	public  boolean					isShowFileList;
	public  String					currentFileID;
	public  String					currentfolderID;
	public  Uri					 	lauchUri;
	public  DmFileSystem getFileSystem() { return fileSystem; }
	public  DmFileSystem			fileSystem;
	public  DisplayMetrics			metrics;
	/**
	 * Static and only ever set to true by initialize, never back to false, so once set it stays
	 * true for the process.
	 */
	public	static	boolean			XGA;
	public Switcher() {
		folder_fileIDToPositionMap = new HashMap<String, Map<String, Integer>>();
	}
	@Override
	public void onCreate() {
		super.onCreate();
		VMRuntime.getRuntime().setTargetHeapUtilization(TARGET_HEAP_UTILIZATION);
		VMRuntime.getRuntime().setMinimumHeapSize(CWJ_HEAP_SIZE);
		initialize();

	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		terminate();
	}
	
	@Override
	public void onLowMemory(){
		// Frees only pool entries whose refCount is zero, and at most maxItemsInViewBuffer of
		// them.
		viewDataPool.releaseAllUnusedData();
	}
	/**
	 * persistLoad does nothing unless the file system is logged in, so this must run after a
	 * successful login.
	 */
	public void doLogin() {
		persistLoad();
		fileSystem.loadBuffer();
	}

	/**
	 * Resets settings, writes the defaults, clears both folder maps and frees idle view data
	 * before the file system logs out.
	 */
	public void doLogout() {
		firstPopFilelist = true;
		settings.reset();
		persistSaveClear();
		parentFolderIdMap.clear();
		folder_fileIDToPositionMap.clear();
		viewDataPool.releaseAllUnusedData();
		fileSystem.logout();
	}
	public void showReloginTip(){
		Toast.makeText(this, fileSystem.getLocalizedString(R.string.switcher_relogintip), Toast.LENGTH_LONG).show();
	}
	/**
	 * The shortcut flag shares the settings preferences file under the key "shortcut";
	 * loadCreateShortState returns false when it has never been saved.
	 */
	public void saveCreateShortState(boolean bCreated)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME_PrefsFileAppSettings, Context.MODE_PRIVATE);
    	
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putBoolean("shortcut", bCreated);
    	editor.commit();
	}
	public boolean loadCreateShortState()
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME_PrefsFileAppSettings, Context.MODE_PRIVATE);	
		return settings.getBoolean("shortcut", false);
	}
	
	public void persistSave() {
		SharedPreferences prefers = getSharedPreferences(PREFS_NAME_PrefsFileAppSettings, Context.MODE_PRIVATE);
		settings.persistSave(prefers);
		
		// 将Crash状态恢复到正常
		crashStates.lastLunchCrashed = 0;
		SharedPreferences prefersCrash = getSharedPreferences(PREFS_NAME_PrefsFileAppCRASHSTATE, Context.MODE_PRIVATE);
		crashStates.persistSave(prefersCrash);
	}

	/**
	 * Same as persistSave, except that settings are reset first so their default values are
	 * written.
	 */
	public void persistSaveClear() {
		settings.reset();
		SharedPreferences prefers = getSharedPreferences(PREFS_NAME_PrefsFileAppSettings, Context.MODE_PRIVATE);
		settings.persistSave(prefers);
		
		// 将Crash状态恢复到正常
		crashStates.lastLunchCrashed = 0;
		SharedPreferences prefersCrash = getSharedPreferences(PREFS_NAME_PrefsFileAppCRASHSTATE, Context.MODE_PRIVATE);
		crashStates.persistSave(prefersCrash);
	}

	public void initialize() {
		metrics = getResources().getDisplayMetrics();
		// Either dimension counts, so a 1024x600 screen sets XGA as well.
		if ((metrics.heightPixels >= 1024) || (metrics.widthPixels >= 1024))
			XGA = true;
		
		parentFolderIdMap = new HashMap<String, String>();
		
		if(fileSystem == null){
			fileSystem = DmFileSystem.getInstance(this);
			// 这里只是初始化文件系统，处于离线状态。
		}
		this.fileSystem.enableAutoSynchronizer = false;
		this.fileSystem.forceOffline = true;
		
		viewDataPool = new ViewDataPool();
		viewDataPool.initialize(this);

		supportedIcons = new ArrayList<List<String>>();
		initlocalSupportedIcons();

		images = new ImageIconPool();
		images.initialize(this);

		settings = new AppSettings();
		crashStates = new AppCrashState();

		// 加载本地状态，持久化和文件系统初始化。
		persistLoad();

		// Replaces any loaded value: Wi-Fi gives 0, anything else gives 1, and auto sync is
		// enabled only for 0, so on mobile data it stays off.
		if(this.isUsingWifi())
			this.settings.isInternetOnDemand = 0;
		else
			this.settings.isInternetOnDemand = 1;
		
		this.fileSystem.enableAutoSynchronizer = (this.settings.isInternetOnDemand != 1); 
		this.fileSystem.forceOffline = (this.settings.isForceOffline == 1); 
	}

	/**
	 * Each child of the root that has children becomes one list, and each grandchild adds the
	 * value of its first child, or its own node value if it has none. Text nodes between elements
	 * therefore add their raw text, and an empty element adds null. Parse and IO errors are
	 * swallowed, leaving supportedIcons empty or partly filled.
	 */
	private void initlocalSupportedIcons() {
		// 从本地加载支持图标
		try {
			
			DocumentBuilder docBuilder = null;
			docBuilder = XmlDocument.getDocumentBuilderFactory();
			
			Document Doc = docBuilder.parse(this.getResources().getAssets().open("SupportedIcons.xml"));			
			Element rootElement = Doc.getDocumentElement();
			NodeList nodeList = rootElement.getChildNodes();
			
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node nd = nodeList.item(i);
				if (nd.hasChildNodes()) {
					NodeList nodes = nd.getChildNodes();
					List<String> list = new ArrayList<String>();
					for (int j = 0; j < nodes.getLength(); j++) {
						Node chnd = nodes.item(j);
						if (chnd.hasChildNodes()) {
							list.add(chnd.getChildNodes().item(0).getNodeValue());							
						} else {
							list.add(chnd.getNodeValue());
						}
					}
					this.supportedIcons.add(list);
				}
			}
		} catch (IOException e) {
		} catch (SAXException e) {
		} catch (ParserConfigurationException e) {
		}
	}

	public void terminate() {
		// Runs before the objects are released, because saving needs settings, crashStates and the
		// file system.
		if(fileSystem.isLoggedin())
			persistSave();
		else
			persistSaveClear();

		viewDataPool.terminate();
		viewDataPool = null;
		
		parentFolderIdMap.clear();
		parentFolderIdMap = null;

		folder_fileIDToPositionMap.clear();
		folder_fileIDToPositionMap = null;

		supportedIcons.clear();
		supportedIcons = null;

		images.terminate();
		images = null;

		settings = null;
		crashStates = null;

		// 持久到文件系统卸载，文件系统终止化。
		fileSystem.termFileSystem();
		fileSystem = null;
	}

	public void persistLoad() {
		// 登陆成功之后才加载
		if(fileSystem.isLoggedin())
		{
			SharedPreferences prefers = getSharedPreferences(PREFS_NAME_PrefsFileAppSettings, Context.MODE_PRIVATE);
			settings.persistLoad(prefers);
			
			SharedPreferences prefersCrash = getSharedPreferences(PREFS_NAME_PrefsFileAppCRASHSTATE, Context.MODE_PRIVATE);
			crashStates.persistLoad(prefersCrash);
			
			// A stored flag of 1 is reported once through requestGA("cr") and cleared in memory
			// only; it is written back by the next persistSave.
			if(crashStates.lastLunchCrashed == 1)
			{
				crashStates.lastLunchCrashed = 0;
				fileSystem.requestGA("cr");
			}
		}
	}

	/**
	 * True only when Wi-Fi is enabled and its network is connected or connecting.
	 */
	public boolean isUsingWifi() {
		boolean wifi = false;
        WifiManager wifiManager  = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		if(wifiManager.isWifiEnabled()){
            if(isWifiConnected(this)){
                wifi = true;
            }
        }
		return wifi;
	}

    public static boolean isWifiConnected(Context context) {
        NetworkInfo.State state = getNetworkState(context, ConnectivityManager.TYPE_WIFI);
        // A connection that is still being set up already counts, and a null state, when there is
        // no such network, gives false.
        return(state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING);
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo.State state = getNetworkState(context, ConnectivityManager.TYPE_MOBILE);
        return(state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING);
    }
    
    private static NetworkInfo.State getNetworkState(Context context, int networkType) {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getNetworkInfo(networkType);
            return info == null ? null : info.getState();
    }
}
