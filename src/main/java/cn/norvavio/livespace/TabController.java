/*
 * Hosts the main logged-in screen: an activity group whose TabHost keeps a hidden default tab at
 * index 0 and one child activity tab per open file, plus a file-list popup and a settings popup
 * anchored to the two top buttons. Opening a file goes through addTab, which reuses an existing
 * tab or evicts the oldest one when the limit is reached. Closing goes through doClose, which
 * rebuilds the host's tab list. Three maps, tabArray and the host must be kept in step. Lifecycle
 * callbacks save and restore the selected folder, file and popup state on the shared Switcher
 * application object, and onStart decides whether an incoming URI is queued for upload.
 */
package cn.norvavio.livespace;

import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import cn.norvavio.livespace.fs.DmFileSystem;
import cn.norvavio.livespace.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TabController extends ActivityGroup implements ViewTreeObserver.OnGlobalLayoutListener {
    
    /**
     * Upper bound on open file tabs, not counting the default tab: 3 when Switcher.XGA is set,
     * otherwise 1.
     */
    private static final int MAX_TAB_NUM = (Switcher.XGA)?3:1;
    
    public BetterPopupWindow     filePopWindow;
    
    public BetterPopupWindow     optPopWindow;
    
    public FileListController    fileListView;
    
    /**
     * Open file tabs in opening order; the entry at index i is host tab i+1, because host tab 0 is
     * always defaultTabSpec.
     */
    public ArrayList<TabSpec>    tabArray = new ArrayList<TabSpec>(MAX_TAB_NUM);  
    
    private DmFileSystem         dmFileSystem;
    
    private ImageView            filebutton_show;
    
    private ImageView            settingbutton_show;
    
    private SettingController    settingView;
    
    private TabSpec              defaultTabSpec;
    
    /**
     * Keyed by the file ID a tab was opened with; the values carry each tab's indicator view,
     * whose width calculateTabWidth sets.
     */
    private HashMap<String,TabViewData> tabViewDataMap = new HashMap<String,TabViewData>(MAX_TAB_NUM);
    
    /**
     * Also keyed by the opening file ID; reverse lookups scan it and compare TabSpecs by identity.
     */
    private HashMap<String,TabSpec> srcfileIDToTabSpecMap = new HashMap<String,TabSpec>(MAX_TAB_NUM);
    
    /**
     * Maps each tab to its current file ID, which updateTabTitle may change, so duplicate checks
     * in addTab match the latest ID rather than the opening one.
     */
    private HashMap<TabSpec,String> tabFileIdMap = new HashMap<TabSpec,String>(MAX_TAB_NUM);
    
    public TabHost               tab_host;
    
    private Switcher switcher;
    
    /**
     * Copy of switcher.isShowFileList taken in onCreate; restore reopens the file list only when
     * this is set.
     */
    private boolean isShowFileList;
    
    /**
     * When non-empty, getCurrentFileID returns this ID in place of the selected tab's file;
     * onResume and onStop clear it.
     */
    private String openWithFileID;
    
    /**
     * Compared against package names in onStart and onStop to tell this app's own activities apart
     * from other apps.
     */
    private String   appPackageName = "cn.norvavio.livespace";
    
    public void setOpenWithFileID(final String id){
        openWithFileID = id;
    }

    
    
    /**
     * Runs after the layout pass that follows an orientation change, so the file list and tab
     * sizes are computed from the new dimensions.
     */
    @Override
    public void onGlobalLayout() {
        // The listener unregisters itself first, so each registration in onConfigurationChanged
        // yields exactly one recalculation.
        tab_host.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        calculateFileListBg();
        calculateFileListHW();
        calculateTabWidth();
    }
    
    
    public void onConfigurationChanged(Configuration newConfig) {
        //转向时,如果有popupWindow需要重新定位!
        super.onConfigurationChanged(newConfig);
        // Only when onCreate took the logged-in path is settingView non-null and the popups built,
        // so nothing is touched otherwise.
        if (settingView!=null && switcher.getFileSystem().isLoggedin()){
            LinearLayout ly  = ( LinearLayout )findViewById(R.id.filetab_desktop);
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if(settingView.infoDialg.isShowing()){
                    settingView.initInfoView(true);
                }
                ly.setBackgroundDrawable(switcher.images.getImagedesktop_land());
                this.tab_host.getViewTreeObserver().addOnGlobalLayoutListener(this);
                // In landscape an open settings popup is moved to its new anchor position;
                // otherwise the file detail dialog is closed.
                if(optPopWindow.isShowing()){
                    optPopWindow.updateLocation();
                }else{
                    this.dismissFileDetailDialog();
                }
                
            }else{
                if(settingView.infoDialg.isShowing()){
                    settingView.initInfoView(false);
                }
                ly.setBackgroundDrawable(switcher.images.getImagedesktop());
                this.tab_host.getViewTreeObserver().addOnGlobalLayoutListener(this);
                this.dismissFileDetailDialog();
            }
        }
    } 
    
    /**
     * The menu key opens the file list popup if it is hidden and consumes the event; any other key
     * goes to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            fileListView.doTouch(true);
            if(!filePopWindow.isShowing()){
                filePopWindow.showLikePopDownMenu(true);
            }
            flag = true;
        } else{ 
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }
    
    /**
     * The file detail dialog is only checked when Switcher.XGA is set.
     */
    public void dismissFileDetailDialog(){
        if (Switcher.XGA){
            if(fileListView.fileDetailDialog.isShowing()){
                fileListView.fileDetailDialog.dismiss();
            }
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 当 Activity 被销毁之前(如因为竖排,横排的矫正 Activity 会执行销毁,然后执行重建)被调用
        super.onSaveInstanceState(outState);
        saveStore();
    }
    
    /**
     * Copies the current folder, the current file and whether the file list popup is showing onto
     * the Switcher object, which outlives this activity, so restore can read them back later.
     */
    private void saveStore(){
        if (switcher != null){
            switcher.currentfolderID = fileListView==null?null:fileListView.currentFileId;
            switcher.currentFileID = getCurrentFileID();
            switcher.isShowFileList = filePopWindow==null?false:filePopWindow.isShowing();
        }
    }
    
    /**
     * Reselects the saved folder and file in the list, then reopens the file list only if both the
     * argument and the value captured in onCreate ask for it.
     */
    private void restore(final boolean isShowFileList){
        //restore when show recents in or from background
        if (switcher.currentfolderID != null){
            fileListView.selectedFolderForLocate(switcher.currentfolderID);
        }
        if (switcher.currentFileID != null){
            fileListView.selectedFile(switcher.currentFileID);
        }
        if (isShowFileList && this.isShowFileList){
            // The popup is shown through a 300 ms timer whose task posts to mHandler, so the
            // actual show runs on the UI thread.
            Timer timer = new Timer();
            timer.schedule(new initPopupWindow(), 300);
        }
    }

    /**
     * Turns a content: URI into a filesystem path through the media store, and a file: URI into
     * its path; a null URI or any other scheme gives null.
     */
    private String getFileFromUri(Uri url) {
        String path;
        if (url == null) {
            path = null;
        }
        else if ("content".equals(url.getScheme())) {
            //Uri to Path
            path = getRealPathFromURI(url);
        }
        else if ("file".equals(url.getScheme())) {
            //Uri to Path
            path = url.getPath();
        } else {
            path = null;
        }
        return path;
    }

    /**
     * Resolves both the app's data directory and the URI path to canonical form, so ".." segments
     * or symlinks cannot hide a path inside it. For example, with a data directory of
     * /data/data/pkg, /data/data/pkg/files/a is private but /data/data/pkgx/a is not, because the
     * prefix check includes the separator.
     */
    private boolean isAppPrivateFile(Uri url) {
        // Only file: URIs with a path can be private; content: and other schemes give false.
        if (url == null || !"file".equals(url.getScheme()) || url.getPath() == null) {
            return false;
        }
        try {
            String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = new File(url.getPath()).getCanonicalPath();
            return path.equals(base) || path.startsWith(base + File.separator);
        } catch (IOException e) {
            // If either path cannot be resolved, the file is treated as private, so callers skip
            // the upload.
            return true;
        }
    }
    
    /**
     * Without a logged-in session, any incoming file is stashed in switcher.lauchUri and the user
     * is sent to the login screen, and onStart picks up the stash after login. Otherwise the full
     * layout, both popups and the default tab are built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        switcher = (Switcher)getApplicationContext();
        isShowFileList = switcher.isShowFileList;
        dmFileSystem = switcher.getFileSystem();
        if (!switcher.getFileSystem().isLoggedin()) {
            // A view intent's data URI is kept as-is; a share intent's stream is resolved to a
            // path and kept only if that file exists.
            if (getIntent().getData() != null) {
                switcher.lauchUri = getIntent().getData();
            } else if (getIntent().getExtras() != null){
                if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
                    Uri url = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);
                    String path = getFileFromUri(url);
                    if (path != null){
                        File file = new File(path);
                        if (file.exists()) {
                            switcher.lauchUri = Uri.fromFile(file);
                        }
                    }
                }
            }        
            Intent intent = new Intent();
            intent.setClass(this, LoginController.class);
            startActivity(intent);
            // Finishing removes this activity from the back stack so that back from the login
            // screen does not return here.
            finish();
        }
        else{
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.setContentView(R.layout.filetab);

            //init desktop backgrand by oriention of screen
            boolean landFlag = (2 == (this.getResources().getConfiguration().orientation))?true:false;
            LinearLayout ly  = ( LinearLayout )findViewById(R.id.filetab_desktop);
            if(landFlag){
                // Landscape is configuration orientation 2; onConfigurationChanged later swaps the
                // same two backgrounds.
                ly.setBackgroundDrawable(switcher.images.getImagedesktop_land());
            }else{
                ly.setBackgroundDrawable(switcher.images.getImagedesktop());
            }
            //Left Top button for fileList
            filebutton_show = (ImageView) this.findViewById(R.id.left_button);
            //Right Top button for setting
            settingbutton_show = (ImageView) this.findViewById(R.id.right_button);
            tab_host = (TabHost) this.findViewById(R.id.edit_item_tab_host);
            //init open tablist popupwindow
            tab_host.setup(this.getLocalActivityManager());
            filePopWindow = new BetterPopupWindow(filebutton_show);
            fileListView = new FileListController(this);
            filePopWindow.setContentView(fileListView);
            filePopWindow.setImage(switcher.images.getImagefilelist(), switcher.images.getImagefilelisthi());
            filebutton_show.setImageBitmap(switcher.images.getImagefilelist());
            filebutton_show.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    fileListView.doTouch(true);
                    filePopWindow.showLikePopDownMenu(true);
                }
            });
            optPopWindow = new BetterPopupWindow(settingbutton_show);
            settingView = new SettingController(this);
            optPopWindow.setContentView(settingView);
            optPopWindow.setImage(switcher.images.getImagesetting(),switcher.images.getImagesettinghi());
            settingbutton_show.setImageBitmap(switcher.images.getImagesetting());
            settingbutton_show.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    fileListView.doTouch(true);
                    optPopWindow.showLikePopDownMenu(false);
                }
            });
            
            final TabWidget tabWidget = tab_host.getTabWidget();
            FrameLayout tabIndicator = (FrameLayout)LayoutInflater.from(this).inflate(
                    R.layout.tabview, tabWidget, false);
            {//init the default tab
                defaultTabSpec = tab_host.newTabSpec("");
                defaultTabSpec.setIndicator(tabIndicator);
                ViewGroup.LayoutParams params = tabIndicator.getLayoutParams();
                params.width = 0;
                tabIndicator.setLayoutParams(params);
                defaultTabSpec.setContent(R.id.defaultSpec);
                tab_host.addTab(defaultTabSpec);
                tab_host.setCurrentTab(0);
            }
        }
    }

    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    
    /**
     * With a file tab open, touches go to the current child activity; with none, a touch on the
     * empty desktop opens the file list popup.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean flag;
        if (tabArray.size() > 0 && this.getCurrentActivity() != null){
            flag = this.getCurrentActivity().onTouchEvent(event);
        } else{
            //显示文件列表
            if(!filePopWindow.isShowing()){
                filePopWindow.showLikePopDownMenu(true);
            }
            flag = false;
        }
        
        return flag;
    }


    /**
     * Clears openWithFileID and sends the user to login if the session ended while the activity
     * was in the background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        openWithFileID = null;
        Switcher switcher = (Switcher) getApplicationContext();
        if (!switcher.getFileSystem().isLoggedin()) {
            Intent intent = new Intent();
            intent.setClass(this, LoginController.class);
            startActivity(intent);
            finish();
        }
    }


    /**
     * Reports the upload with a "u_" prefix plus the file name, queues the URI on the uploader,
     * and then selects the upload view entry so the user sees its progress.
     */
    public void onUploadOneFile(Uri url) {
        String strName = StringUtil.getNamePart(url.getPath());
        String strURL = dmFileSystem.getGAExtString("u_", strName);
        dmFileSystem.requestGA(strURL);
        dmFileSystem.uploader.add(url, null);
        fileListView.selectedFile(switcher.getString(R.string.ListView_UploadViewFileID));
    }
    
    
    /**
     * Looks up the media store DATA column for the URI and returns null when there is no cursor,
     * no such column or no rows.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String s;
        if (contentUri==null){
            s = null;
        }else{
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = managedQuery(contentUri, proj, null, null, null);
            int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index >= 0 && cursor.moveToFirst()) {
                s =  cursor.getString(column_index);
            } else {
                s = null;
            }

        }

        return s;
    }
    
    /**
     * Sends a keep-alive report tagged "w" on Wi-Fi or "a" otherwise, and starts the file list
     * update timer that onStop stops again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        String alive = "a&c=";
        if(switcher.isUsingWifi()){
            alive += "w";
        }else{
            alive += "a";
        }
        dmFileSystem.requestGA_forAlive(alive);
        fileListView.startUpdateTimer();
        // Handled in priority order: a URI saved before login, then this intent's data, then a
        // share stream, then the first-launch file list, and only then a plain restore. Files
        // inside the app's private data directory are never uploaded.
        if (switcher.lauchUri != null) {
            if (!isAppPrivateFile(switcher.lauchUri)) {
                this.onUploadOneFile(switcher.lauchUri);
            }
            switcher.lauchUri = null;
        } else if (getIntent().getData() != null) {
            // An intent that carries the "openfile" extra and targets this package comes from the
            // app itself; it restores state without reopening the file list.
            if (getIntent().getExtras() != null 
                    && getIntent().getExtras().getBoolean("openfile") 
                    && getIntent().getComponent().getPackageName().equalsIgnoreCase(appPackageName))
            {
                restore(false);
            }else if (!isAppPrivateFile(getIntent().getData())) {
                this.onUploadOneFile(getIntent().getData());
            }
        } else if (getIntent().getExtras() != null && Intent.ACTION_SEND.equals(getIntent().getAction())){
            Uri url = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);
            String path = getFileFromUri(url);
            if (path != null){
                File file = new File(path);
                if (file.exists() && !isAppPrivateFile(Uri.fromFile(file))) {
                    this.onUploadOneFile(Uri.fromFile(file));
                }
            }
        } else if(switcher.firstPopFilelist){
            // On the first start only, the file list pops up after 300 ms; clearing
            // firstPopFilelist keeps later starts on the restore path.
            Timer timer = new Timer();
            timer.schedule(new initPopupWindow(), 300);
            switcher.firstPopFilelist = false;
        } else {
            restore(true);
        }
    }
    
    @Override
    protected void onStop() {
        // If the top activity of the foreground task belongs to another package, openWithFileID is
        // cleared before saveStore. The open-with file is therefore saved as current only while
        // this app is still in front; otherwise the selected tab's file is saved.
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE); 
        List<ActivityManager.RunningTaskInfo> app_info = am.getRunningTasks(1);
        if(app_info!=null){
            ActivityManager.RunningTaskInfo info = app_info.get(0);
            if(info!=null && !appPackageName.equals(info.topActivity.getPackageName())){
                openWithFileID = null;
            }
        }
        

        super.onStop();
        saveStore();
        // Cleared after saveStore has read it, so an open-with ID never outlives this stop.
        this.openWithFileID = null;
        switcher.persistSave();
        dmFileSystem.postSaveSession();
        fileListView.stopUpdateTimer();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    
    /**
     * Records the file in fileListView.filedetailSelectId, which cancelAnddeleteListener reads
     * when the user confirms. Null or empty IDs are ignored.
     */
    public void delFile(String fileID) {
        if (fileID == null || fileID.length() == 0){
            return;
        }
        fileListView.filedetailSelectId = fileID;
        String strTitle = dmFileSystem.getLocalizedString(R.string.listView_deleteTitle);
        String strMsg = dmFileSystem.getLocalizedString(R.string.listView_deleteMessage);
        String strCancel = dmFileSystem.getLocalizedString(R.string.infoView_logoutCancelButtonText);
        String strOK = dmFileSystem.getLocalizedString(R.string.listView_deleteAlertButton);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(strTitle);
        builder.setMessage(strMsg);
        // The positive button carries the cancel text and the negative button carries the delete
        // text; cancelAnddeleteListener relies on this mapping.
        builder.setPositiveButton(strCancel, cancelAnddeleteListener).setNegativeButton(strOK, cancelAnddeleteListener);
        builder.show();
    }
    
    public void fileOpenWith(String fileID) {
        if (fileID == null || fileID.length() == 0){
            return;
        }
        fileListView.filedetailSelectId = fileID;
        // Action type 0 marks the pending download as open-with; fileSendMail uses 1 for send by
        // mail.
        fileListView.downloadFileActionType=0;
        fileListView.triggerOpenWithByFileID(fileID);
        dismissFileDetailDialog();
    }

    public void fileSendMail(String fileID){
        if (fileID == null || fileID.length() == 0){
            return;
        }
        fileListView.filedetailSelectId = fileID;
        fileListView.downloadFileActionType=1;
        fileListView.triggerSendMailByFileID(fileID);
        dismissFileDetailDialog();
    }
    
    /**
     * On the negative (delete) button it deletes the recorded file, reloads the folder with
     * setFolderId(false), closes the detail dialog and reports "d". On the positive button it only
     * dismisses.
     */
    private DialogInterface.OnClickListener cancelAnddeleteListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            if(which==DialogInterface.BUTTON_POSITIVE){
                dialog.dismiss();
            }else if(which == DialogInterface.BUTTON_NEGATIVE){
                if(fileListView.filedetailSelectId!=null){
                    dmFileSystem.deleteFile(fileListView.filedetailSelectId);
                    fileListView.setFolderId(false);
                    dismissFileDetailDialog();
                    dmFileSystem.requestGA("d");
                }
            }
        }

    };
    
    
    /**
     * True when the current file is the upload view entry rather than a real file.
     */
    public boolean isCurrentFileIDControllerType(){
        return this.switcher.getString(R.string.ListView_UploadViewFileID).equals(this.switcher.currentFileID);
    }
    
    /**
     * Opening a file whose current ID is already shown in a tab only switches to that tab.
     * Otherwise, at the limit the oldest tab (tabArray index 0) is closed first, and a new child
     * activity tab is created with the file ID in its "fileId" extra.
     */
    public void addTab(final String tabName,final Class intentClass,final String fileId,final String parentId ) {
        if (tabFileIdMap.containsValue(fileId)){
            //有相同的文件，不再进行新的Tab打开
            Iterator<TabSpec> iterator = tabFileIdMap.keySet().iterator(); 
            while (iterator.hasNext()){
                TabSpec key = iterator.next();
                if (fileId.equals(tabFileIdMap.get(key))){
                    // The host index is one past the array index because of the default tab.
                    tab_host.setCurrentTab(tabArray.indexOf(key)+1);
                    switcher.currentFileID = fileId;
                    return;
                }
            }
        }
        
        int count = tabArray.size();
        if (count >= MAX_TAB_NUM){
            doCloseTabForAddmore();
        }
        switcher.currentFileID = fileId;
        
        final TabWidget tabWidget = tab_host.getTabWidget();
        FrameLayout tabIndicator = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.tabview, tabWidget,false);
        
        
        TextView title = (TextView) tabIndicator.findViewById(R.id.title);
        title.setText(tabName);
        TabSpec newTab = tab_host.newTabSpec(tabName);
        newTab.setIndicator(tabIndicator);
        Intent intent = new Intent(this, intentClass);
        Bundle bundle = new Bundle();
        bundle.putString("fileId", fileId);
        intent.putExtras(bundle);
        newTab.setContent(intent);
        ImageButton close = (ImageButton) tabIndicator.findViewById(R.id.icon);
        // The close button captures this spec and the opening file ID, which stay valid as map
        // keys even after updateTabTitle renames the file.
        close.setOnClickListener(new closeClickListener(newTab,fileId));
        tab_host.addTab(newTab);
        
        
        // All three maps and tabArray are updated together; doClose removes the same entries.
        tabArray.add(newTab);
        srcfileIDToTabSpecMap.put(fileId,newTab);
        tabViewDataMap.put(fileId, new TabViewData(parentId,fileId,tabIndicator));
        tabFileIdMap.put(newTab, fileId);
        
        calculateTabWidth();
        // tabArray.size() is the host index of the tab just appended, so the new tab becomes
        // selected.
        tab_host.setCurrentTab(tabArray.size());
        fileListView.calculatelocateVisble();
        
    }
    
    
    
    /**
     * Returns the data for the selected file tab, or null when no file tab is open.
     */
    public TabViewData getSelectTabViewData() {
        
        return (getSelectTabSrcFileID() == null ? null : tabViewDataMap.get(getSelectTabSrcFileID()));

    }
    
    /**
     * Maps the selected host tab to its array index (current tab minus 1), then scans
     * srcfileIDToTabSpecMap for the entry holding that same TabSpec object to recover the opening
     * file ID.
     */
    public String getSelectTabSrcFileID() {
        String str = null;
        if (tabArray.size() == 0){
            str = null;
        }else{
            int select = tab_host.getCurrentTab() - 1;
            if (tabArray.size() > select){
                TabSpec tabspec = tabArray.get(select);
                if(tabspec!=null){
                    Iterator<String> iter = srcfileIDToTabSpecMap.keySet().iterator();  
                    while(iter.hasNext()){
                        String key = iter.next();  
                        if(tabspec==srcfileIDToTabSpecMap.get(key)){
                            str = key;
                            break;
                        }
                    }
                }
            }
        }
        return str;
    }

    
    
    /**
     * After a file gets a new ID, the tab keeps its opening ID as key in tabViewDataMap and
     * srcfileIDToTabSpecMap, while the current ID goes into TabViewData.modfileId and
     * tabFileIdMap. Unknown source IDs are ignored.
     */
    public void updateTabTitle(final String srcfileId,final String newfileId,final String tabName) {
        TabViewData tabViewData = tabViewDataMap.get(srcfileId);
        if (tabViewData != null) {
            switcher.currentFileID = newfileId;
            tabViewData.setModfileId(newfileId);
            TextView title = (TextView) tabViewData.getTabIndicator().findViewById(R.id.title);
            title.setText(tabName);
            TabSpec ts = srcfileIDToTabSpecMap.get(srcfileId);
            tabFileIdMap.put(ts,newfileId);
        }
    }

    
    /**
     * Toggles the tab strip container between visible and gone.
     */
    public void showTab(){
        final TabWidget tabWidget = tab_host.getTabWidget();
        if(((RelativeLayout)tabWidget.getParent()).getVisibility()==View.GONE){
            ((RelativeLayout)tabWidget.getParent()).setVisibility(View.VISIBLE);
        }else{
            ((RelativeLayout)tabWidget.getParent()).setVisibility(View.GONE);
        }
    }

    
    public void showTab(final boolean showFlag){
        final TabWidget tabWidget = tab_host.getTabWidget();
        RelativeLayout tab  = ((RelativeLayout)tabWidget.getParent());
        if(showFlag){
            tab.setVisibility(View.VISIBLE);
        }else{
            tab.setVisibility(View.GONE);
        }
    }

    
    public boolean isTabShow(){
        final TabWidget tabWidget = tab_host.getTabWidget();;
        RelativeLayout tab  = ((RelativeLayout)tabWidget.getParent());
        return tab.getVisibility()==View.VISIBLE;
    }
    
    
    private void calculateFileListHW() {
        fileListView.calculateFileListHW();
        
    }

    
    private void calculateFileListBg() {
        fileListView.calculateFileListBg();

    }
    
    /**
     * Splits the screen width minus 128 dp among the open tabs; on XGA the divisor never drops
     * below 4, 3 or 2 depending on how wide that space is. For example, a 1280 px screen at
     * density 1.0 gives 1152 px, so two tabs get 1152/4 = 288 px each, while five tabs get 230 px
     * each.
     */
    private void calculateTabWidth(){
        int count = tabArray.size();
        if (count == 0){
            return;
        }
        int tabWidth=0;
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int tatolWidth = (int)Math.ceil(screenWidth-128*switcher.metrics.density);
        
        if (Switcher.XGA) {
            if(tatolWidth>=800){
                tabWidth = (count>4)?(tatolWidth/count):(tatolWidth/4);
            }else if(tatolWidth<800 && tatolWidth>=400){
                tabWidth = (count>3)?(tatolWidth/count):(tatolWidth/3);
            }else{
                tabWidth = (count>2)?(tatolWidth/count):(tatolWidth/2);
            }
        }else{
            tabWidth = tatolWidth /count;
        }
        
        // Only file tab indicators are resized; the default tab keeps its zero width.
        for (TabViewData tabViewData : tabViewDataMap.values()) {
            ViewGroup.LayoutParams params = tabViewData.getTabIndicator().getLayoutParams();
            params.width = tabWidth;
            tabViewData.getTabIndicator().setLayoutParams(params);
        }
    }
    
    /**
     * Closes the oldest open tab to make room for a new one in addTab.
     */
    private void doCloseTabForAddmore(){
        TabSpec tabspec = tabArray.get(0);
        String willClosefileID = null;
        if(tabspec!=null){
            for (String key : srcfileIDToTabSpecMap.keySet()) {
                if(tabspec==srcfileIDToTabSpecMap.get(key)){
                    willClosefileID = key;
                }
            }
        }
        if (willClosefileID != null){
            doClose(tabspec,willClosefileID);
        }
    }

    /**
     * Closes the selected file tab, and if that was the last one, refreshes the locate state and
     * opens the file list.
     */
    public void doCloseTabForBack() {
        int select;
        if (tabArray.size() == 0){
            return;
        }else{
            select = tab_host.getCurrentTab() - 1;
        }
        if (tabArray.size() > select){
            TabSpec tabspec = tabArray.get(select);
            String willClosefileID = null;
            if(tabspec!=null){
                for (String key : srcfileIDToTabSpecMap.keySet()) {
                    if(tabspec==srcfileIDToTabSpecMap.get(key)){
                        willClosefileID = key;
                    }
                }
            }
            if (willClosefileID != null){
                doClose(tabspec,willClosefileID);
            }
            if (tabArray.size() == 0){
                fileListView.calculatelocateVisble();
                filePopWindow.showLikePopDownMenu(true);
            }
        }
    }
    
    /**
     * TabHost offers no single-tab removal, so the whole host is cleared and the default tab plus
     * the remaining tabs are added back in order. Selection is then remapped: with tabs A, B, C
     * and C selected (host 3), closing B (index 1) selects host 2, which is now C; closing the
     * selected A (host 1) selects host 1, now B.
     */
    private void doClose(TabSpec ts,String fileId){
        int select;
        int thisIndex = tabArray.indexOf(ts);
        tabArray.remove(thisIndex);
        tabViewDataMap.remove(fileId);
        select = tab_host.getCurrentTab();
        // Switching to tab 0 before clearAllTabs makes the default tab current while the host is
        // emptied.
        tab_host.setCurrentTab(0);
        tab_host.clearAllTabs();
        tab_host.addTab(defaultTabSpec);
        for (TabSpec spec : tabArray) {
            tab_host.addTab(spec);
        }
        if (tabArray.size() == 0){
            tab_host.setCurrentTab(0);
        } else {
            if (select >= thisIndex+1){
                tab_host.setCurrentTab(Math.max(select-1,1));
                //if select = thisIndex+1; after remove ,so go left position
            }else{
                tab_host.setCurrentTab(select);
            }
        }

        // These entries are removed last; doClose itself only needs the spec and ID it was passed.
        tabFileIdMap.remove(ts);
        srcfileIDToTabSpecMap.remove(fileId);
    }

    /**
     * An open-with file ID takes precedence; otherwise the current, possibly renamed, ID of the
     * selected tab is returned.
     */
    private String getCurrentFileID(){
        if (this.openWithFileID!=null && this.openWithFileID.length()>0){
            return this.openWithFileID;
        }else{
            TabViewData tabViewData = this.getSelectTabViewData();
            return (tabViewData == null ? null : tabViewData.getModfileId());
        }
    }
    
    /**
     * Per-tab record: srcfileId is the ID the tab was opened with, modfileId starts equal to it
     * and follows updateTabTitle, and tabIndicator is the view whose width calculateTabWidth sets.
     */
    class TabViewData {

        private String parentId;
        
        private String modfileId;
        
        private String srcfileId;
        
        private FrameLayout tabIndicator;

        public TabViewData(final String parentId,final String fileId, final FrameLayout tabIndicator) {
            this.parentId = parentId;
            this.srcfileId = fileId;
            this.modfileId = fileId;
            this.tabIndicator = tabIndicator;
        }

        public String getParentId() {
            return parentId;
        }

        public void setParentId(final String parentId) {
            this.parentId = parentId;
        }

        public String getModfileId() {
            return modfileId;
        }

        public void setModfileId(final String modfileId) {
            this.modfileId = modfileId;
        }

        public String getSrcfileId() {
            return srcfileId;
        }

        public void setSrcfileId(final String srcfileId) {
            this.srcfileId = srcfileId;
        }

        public FrameLayout getTabIndicator() {
            return tabIndicator;
        }

        public void setTabIndicator(final FrameLayout tabIndicator) {
            this.tabIndicator = tabIndicator;
        }
        

    }
    
    private class closeClickListener implements View.OnClickListener{

        private TabHost.TabSpec ts;
        
        private String srcfileId;
        
        public closeClickListener(TabSpec ts,String fileId) {
            super();
            this.ts = ts;
            this.srcfileId = fileId;
        }
        
        /**
         * After closing, the remaining tabs are resized, and the file list opens if no file tab is
         * left and it is not already showing.
         */
        public void onClick(View v) {
            fileListView.doTouch(true);
            doClose(ts,srcfileId);
            calculateTabWidth();
            fileListView.calculatelocateVisble();
            if (tabArray.size() == 0 && !filePopWindow.isShowing()) {
                filePopWindow.showLikePopDownMenu(true); 
            }
        }
        
    }
    
    /**
     * Runs on the Timer thread, which must not touch views, so it only posts message 1 to
     * mHandler.
     */
    private class initPopupWindow extends TimerTask{

        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            mHandler.sendMessage(message);
            
        }
        
    }
    
    /**
     * Created along with the activity on the main thread, so messages are handled on the UI
     * thread; message 1 opens the file list popup.
     */
    private Handler mHandler = new Handler(){
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                  filePopWindow.showLikePopDownMenu(true);
                  break;
                default:
                  break;
            }
        }
        
    };
}
