/*
 * Shows one file's local copy in a WebView hosted inside a tab, waiting for the download when the
 * file is not yet local. initData looks up the local URL; if there is none, it shows a loading
 * page, and the lifecycle callbacks start a Timer whose UpdateTask polls the view data pool. The
 * result reaches the UI thread through updatehandler, which loads either the file or an
 * unsupported-file page. Orientation picks the landscape or portrait asset page. Links under the
 * loaded page's directory stay in the WebView and others go to an outside viewer. Back, menu and
 * tap handling defer to the parent TabController.
 */
package cn.norvavio.livespace;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cn.norvavio.livespace.fs.DmFileSystem;
import cn.norvavio.livespace.util.StringUtil;
import cn.norvavio.livespace.view.fileitem.ViewDataContentItem;

import java.util.Timer;
import java.util.TimerTask;

public class WebcontentView extends Activity implements OnGestureListener {

	private WebView browser;
	private WebSettings setting;
	private Switcher switcher;		
	private DmFileSystem dmFileSystem;
	private String fileId;
	private LinearLayout fullscreen_loading;
	private GestureDetector detector;
	private String filePath;
	private ViewDataContentItem contentFileData;
	/**
	 * Static, so the tick count is shared by every instance of this activity rather than reset per
	 * screen.
	 */
	private static int loadFileTickCount = 0;
	private Timer timer;
	/**
	 * With period at 100 ms, a content check runs about every 5 × 100 = 500 ms of logged-in time.
	 */
	private final static int kLoadContentFileTickCount = 5;
	/**
	 * True only while waiting for the file to become local; it gates the polling timer and the
	 * loading-page reload on rotation.
	 */
	private boolean isNeedUpateFile;
	private long period = 100;
	private boolean loadError = false;
	private boolean landFlag = false;
	/**
	 * Counts link loads kept inside the WebView, so the back key steps through page history at
	 * most that many times before normal back handling applies.
	 */
	private int goback = 0;
	/**
	 * Built during activity construction on the UI thread, so messages sent from the timer thread
	 * are handled on that thread, where WebView calls are allowed.
	 */
	private Handler updatehandler = new Handler(){
		public void handleMessage(Message msg) {				
			boolean showError = msg.getData().getBoolean("showError");	
			fullscreen_loading.setVisibility(View.GONE);
			if(!showError){
				loadError = false;
				String uri = dmFileSystem.getLocalFileURL(fileId);
				browser.loadUrl("file://"+uri);
				// Zoom controls are enabled only once real content is shown, never for the
				// placeholder asset pages.
				setting.setBuiltInZoomControls(true);
			}else{
				loadError = true;
				if(landFlag)
					browser.loadUrl("file:///android_asset/unsupport_land.html");
				else
					browser.loadUrl("file:///android_asset/unsupport.html");
				// Clearing history and cache keeps the loading placeholder from being reached
				// again with goBack.
				browser.clearHistory();
				browser.clearCache(true);
			}
		}
	};
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);
		landFlag = (Configuration.ORIENTATION_LANDSCAPE == this.getResources().getConfiguration().orientation);
		fileId = getIntent().getExtras().getString("fileId");		
		detector = new GestureDetector(this);
		fullscreen_loading = (LinearLayout) findViewById(R.id.fullscreen_loading);
		browser = (WebView)findViewById(R.id.webkit);
		setting = browser.getSettings();
		setting.setJavaScriptEnabled(true);
		// These two setters exist from API 16; turning them off keeps scripts in file: pages from
		// reaching other file URLs or other origins.
		if(Build.VERSION.SDK_INT >= 16){
			setting.setAllowFileAccessFromFileURLs(false);
			setting.setAllowUniversalAccessFromFileURLs(false);
		}
		// Kept off while the loading page may be shown; initData or updatehandler turns it on once
		// real content loads.
		setting.setBuiltInZoomControls(false);
		if(Build.VERSION.SDK_INT >= 8)
			setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		browser.setWebViewClient(new MyWebViewClient());
		// The application object must be a Switcher, since it supplies both the file system and
		// the view data pool used below.
		switcher = (Switcher)getApplicationContext();
		dmFileSystem = switcher.getFileSystem();			
		initData();	
	}
	
	/**
	 * Runs from onCreate and again on every onResume, so the page is reloaded each time the
	 * activity returns. A null or empty local URL shows the loading page and sets isNeedUpateFile,
	 * so onStart and onResume start polling.
	 */
	private void initData(){
		contentFileData = switcher.viewDataPool.findBufferedViewDataByFileID(fileId);
		String uri = dmFileSystem.getLocalFileURL(fileId);
		if(uri==null||uri.length()==0){
			if(landFlag)
				browser.loadUrl("file:///android_asset/loading_land.html");
			else
				browser.loadUrl("file:///android_asset/loading.html");
			browser.clearHistory();
			browser.clearCache(true);
			isNeedUpateFile = true;
			fullscreen_loading.setVisibility(View.VISIBLE);			
		}else{
			setting.setBuiltInZoomControls(true);
			browser.loadUrl("file://"+uri);
		}
	}

	/**
	 * Only the placeholder pages are swapped for the form matching the new orientation; a real
	 * document that has already loaded is left as it is.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			landFlag = true;
		else
			landFlag = false;
		if(loadError){
			if(landFlag)
				browser.loadUrl("file:///android_asset/unsupport_land.html");
			else
				browser.loadUrl("file:///android_asset/unsupport.html");
			browser.clearHistory();
			browser.clearCache(true);
		}else if(isNeedUpateFile){
			if(landFlag)
				browser.loadUrl("file:///android_asset/loading_land.html");
			else
				browser.loadUrl("file:///android_asset/loading.html");
			browser.clearHistory();
			browser.clearCache(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initData();
		if(isNeedUpateFile)
			startUpdateTimer();
	}
	
	// Checks the content file only every kLoadContentFileTickCount ticks while logged in
	private class  UpdateTask extends TimerTask{		
		public void run() {
			if(switcher.fileSystem.isLoggedin())
			{
				// Ticks are counted only while logged in, so time spent logged out does not bring
				// the next check closer.
				loadFileTickCount = loadFileTickCount + 1;
				if(loadFileTickCount >= kLoadContentFileTickCount)
				{
					onTimerCheckContentFile();
					loadFileTickCount = 0;
				}
			}
		}		
	}
	@Override
	public void onBackPressed() {
		TabController tab = (TabController)this.getParent();
		tab.fileListView.doTouch(true);
		tab.doCloseTabForBack();
	}
	/**
	 * Menu shows the tab host's pop-up menu if it is hidden. Back first walks WebView history
	 * while goback is positive, and otherwise falls through to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_MENU){
			TabController tab = (TabController)this.getParent();
			tab.fileListView.doTouch(true);
			if(!tab.filePopWindow.isShowing())
				tab.filePopWindow.showLikePopDownMenu(true);
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_BACK && goback > 0){
			// If canGoBack is false, the counter is left unchanged and the default back handling
			// runs.
			if(browser.canGoBack()){
				browser.goBack();
				goback--;
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Does nothing while a timer exists, so onStart and onResume both calling it still leave one
	 * timer; the first tick runs at once, then every period ms.
	 */
	protected	void	startUpdateTimer(){
		if (timer == null){
			timer = new Timer();
			timer.schedule(new UpdateTask(), 0, period);
		}	
	}
	/**
	 * A cancelled Timer cannot be scheduled again, so the field is nulled to let startUpdateTimer
	 * create a new one.
	 */
	protected void stopUpdateTimer(){
		if (timer != null){			
			timer.cancel();
			timer = null;
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		if(isNeedUpateFile)
			startUpdateTimer();
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopUpdateTimer();
	}
	/**
	 * Runs on the timer thread. It asks the pool to advance the load; once isLoadingFile is false,
	 * it sends success or failure, clears isNeedUpateFile and stops polling.
	 */
	private void	onTimerCheckContentFile()
	{
		if(contentFileData != null&&isNeedUpateFile){
			switcher.viewDataPool.CheckLoadViewContent(contentFileData);
			if (contentFileData.isLoadingFile == false){
				if (contentFileData.isSucceeded){
					sendUpdateMsg(false);
					isNeedUpateFile = false;
					stopUpdateTimer();
				}else{
					sendUpdateMsg(true);
					isNeedUpateFile = false;
					stopUpdateTimer();
				}
			}
		}
	}	
	/**
	 * The flag travels in a Bundle under showError; true makes updatehandler show the unsupported
	 * page instead of the file.
	 */
	private void sendUpdateMsg(boolean show){
		Message msg=new Message();
		Bundle b = new Bundle();
		b.putBoolean("showError", show);
		msg.setData(b);
		updatehandler.sendMessage(msg);
	}

	/**
	 * Every touch goes to the gesture detector first and is then dispatched as usual, so the
	 * WebView still receives it.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		detector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	/**
	 * A completed single tap tells the parent's file list doTouch(false); the other gesture
	 * callbacks take no action.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {		
		TabController tab = (TabController)this.getParent();
		tab.fileListView.doTouch(false);
		return true;
	}

	private class MyWebViewClient extends WebViewClient
	{		
		/**
		 * filePath holds the last finished page's URL as reduced by StringUtil.getNameDelLastPath.
		 * A link whose reduced URL starts with that text, ignoring case, loads in the WebView and
		 * increments goback.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean innerlink = false;
			String dir = StringUtil.getNameDelLastPath(url);
			// Links below the current page's directory stay in the WebView
			if(filePath != null&&filePath.length() <= dir.length()){
				String url2 = dir.substring(0, filePath.length());
				if(url2.compareToIgnoreCase(filePath) == 0)					
					innerlink = true;
			}			
			if(innerlink){
				goback++;
				return false;
			}else{
				// Other links go to whichever activity handles ACTION_VIEW, and the application id
				// extra lets a browser reuse one window for this app. If no activity exists, the
				// WebView loads the link itself.
				Intent newsIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));  
				newsIntent.addCategory(Intent.CATEGORY_BROWSABLE);  
				newsIntent.putExtra(Browser.EXTRA_APPLICATION_ID,getPackageName());  
				try{
					startActivity(newsIntent);  
					return true;
				}catch (ActivityNotFoundException e) {
					goback++;
					return false;
				}
								
			}
		}

		/**
		 * filePath is set only here, so every link clicked before the first page finishes counts
		 * as outside.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			filePath = StringUtil.getNameDelLastPath(url);
		}
		
		
	}
}
