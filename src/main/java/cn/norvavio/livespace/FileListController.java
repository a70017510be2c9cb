/*
 * Shows a folder tree from a remote file system as a scrollable list and turns taps into
 * navigation, content tabs, opening with other apps, or sending as mail. Folder changes load a
 * FileSystemList into the adapter. A Timer thread then polls shared flags (isNeedUpateFileList,
 * isNeedAddTabForContentFile, isNeedUpateDownloadFile) and hands UI work to Handlers created on
 * the constructing thread. Downloads run on a worker thread that writes the file and reports
 * progress through downloadhandler codes. Content tabs and deferred list refreshes only happen
 * while startUpdateTimer's timer is running.
 */
package cn.norvavio.livespace;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.norvavio.livespace.fs.DirEntry;
import cn.norvavio.livespace.fs.DmFileSystem;
import cn.norvavio.livespace.fs.FileType;
import cn.norvavio.livespace.fs.KSLog;
import cn.norvavio.livespace.util.StringUtil;
import cn.norvavio.livespace.view.FileSystemList;
import cn.norvavio.livespace.view.fileitem.ViewDataContentItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FileListController extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	
	/**
	 * Bytes written so far; the worker thread writes it and downloadhandler reads it to draw
	 * progress.
	 */
	private int downLoadFileSize;
	private AlertDialog download;
	private TextView resultView;
	private ProgressBar downLoadProgressBar;
	private View download_dialog;
	/**
	 * Set by the dialog's Cancel button on the UI thread and checked by the worker before each
	 * chunk is written; a new download and the cancel message (code 3) both reset it.
	 */
	private boolean canceldownload;
	/**
	 * Content length reported by the server; getDataSource throws before any progress message when
	 * it is zero or negative, so the percentage division never divides by zero.
	 */
	private int fileSize;
	
	
	private DmFileSystem dmFileSystem;
		
	public ListView listView;
	public Context context;
		
	/**
	 * Id of the folder now listed; it is the key into switcher.folder_fileIDToPositionMap and the
	 * folder that refresh and setFolderId reload.
	 */
	public String currentFileId;
	/**
	 * One-shot parent id for the next content tab, set by selectedFileWithParents and cleared when
	 * onTimerCheckContentFile uses it.
	 */
	public String currentParentId;
	private String rootId;
	
	private FrameLayout filelist_up, filelist_middle;
	private LinearLayout filelist_down;
	private TextView folder; 
	
	private Button parentfolder;
	private FileSystemList data;
	
	public FileListAdapter fileListAdapter;
	
	/**
	 * When true, every child folder is also requested once the listed folder has loaded.
	 */
	private boolean isAutoUpdateChildren = false;
	
	private Timer timer;
	private long period = 100;
	/**
	 * Result of the last checkNeedUpdate: true while the folder's data is missing or stale.
	 */
	boolean bIsNeedUpdate = true;
	
	/**
	 * What to do once a download finishes: 0 opens the file, 1 mails it, -1 means nothing is
	 * pending.
	 */
	public int downloadFileActionType = -1;
	
	private LinearLayout updateprogressBar;
    private ImageButton locate,refresh;
    private ProgressBar iconrefreshprogress;
    
    public Switcher switcher;
    
    private View view;
    
    /**
     * Pixel size of the panel, recomputed by calculateFileListHW whenever the list changes.
     */
    public int filelsit_width,filelsit_hight;
    
    

    
    public FileListController(Context context, AttributeSet attrs) {
            super(context, attrs);
        	initialize(context);
    }
    
    public FileListController(Context context) {
        super(context);
        initialize(context);
    }
    
    /**
     * Order matters: the adapter must exist and the inflated view must already be added before
     * selectedFolder runs, because selectedFolder calls calculateFileListHW, which reads the
     * adapter count and the view's layout params.
     */
    private void initialize(Context context) {
    	this.context = context;    	
    	this.view = LayoutInflater.from(context).inflate(R.layout.file_list, null);
    	this.filelist_up = (FrameLayout) this.view.findViewById(R.id.filelist_up);
    	this.filelist_middle = (FrameLayout) this.view.findViewById(R.id.filelist_middle);
    	this.filelist_down = (LinearLayout) this.view.findViewById(R.id.filelist_down);  	
    	
        this.listView = (ListView) view.findViewById(R.id.filelist_view);
        this.folder = (TextView) view.findViewById(R.id.list_folder);
        this.parentfolder = (Button) view.findViewById(R.id.list_parentfolder);
        this.updateprogressBar =(LinearLayout)view.findViewById(R.id.progress);
        this.locate =(ImageButton)view.findViewById(R.id.iconlocate);
        this.refresh =(ImageButton)view.findViewById(R.id.iconrefresh);
        this.iconrefreshprogress =(ProgressBar)view.findViewById(R.id.iconrefreshprogress);

        this.parentfolder.setVisibility(View.GONE);
        parentfolder.setOnClickListener(this);   
        
        // The application object must be a Switcher; it supplies the file system, images, settings
        // and the shared id maps.
        switcher = (Switcher)context.getApplicationContext();
		dmFileSystem = switcher.getFileSystem();
		rootId = dmFileSystem.getRootId();
		data = new FileSystemList();
        fileListAdapter = new FileListAdapter(this, switcher);
        // Children are fetched ahead of time only on XGA and only when isInternetOnDemand is zero.
        isAutoUpdateChildren = Switcher.XGA && !(switcher.settings.isInternetOnDemand != 0);
    	// The view was inflated with no parent, so it only gets layout params when added here, and
    	// calculateFileListHW needs them.
    	addView(this.view);	    	
        selectedFolder(rootId);
        listView.setCacheColorHint(0);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);    
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		initFileListBg();
		calculateFileListHW();
        calculatelocateVisble();
        locate.setOnClickListener(locateListener);
        refresh.setOnClickListener(refreshListener);
        // On XGA a detail popup dialog is built once; setting dimAmount to 0 together with
        // FLAG_DIM_BEHIND leaves the background undimmed.
        if(Switcher.XGA)
        {
        	fileDetailView = new FilePopController(context, this);        	
        	fileDetailDialog = new TouchDialog(context, R.style.Theme_TransparentDlg);
        	fileDetailDialog.setContentView(fileDetailView);
        	WindowManager.LayoutParams lp = fileDetailDialog.getWindow().getAttributes();
        	lp.dimAmount=0f;
        	fileDetailDialog.getWindow().setAttributes(lp);
        	fileDetailDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }
    
    /**
     * Shows the locate button only when TabController has a current activity, at least one tab
     * exists, and the current tab is not of the file-ID controller type; the context must be a
     * TabController.
     */
    public void calculatelocateVisble(){
        TabController tab= (TabController)context;
        boolean canVisble = false;
        if(tab.getCurrentActivity()!=null){
            if ((tab.tabArray.size()>0)&&!(tab.isCurrentFileIDControllerType())){
                canVisble =true;
            }
        }
        locate.setVisibility(canVisble?View.VISIBLE:View.GONE);
    }
    
    private void initFileListBg()
    {
    	if(Switcher.XGA)
    	{
    		this.filelist_up.setBackgroundDrawable(switcher.images.getFilelist_up());
        	this.filelist_middle.setBackgroundDrawable(switcher.images.getFilelist_middle());
        	this.filelist_down.setBackgroundDrawable(switcher.images.getFilelist_down());
    	}
    	else
    	{
    		calculateFileListBg();
    	}
    }
    
    /**
     * Orientation 2 is Configuration.ORIENTATION_LANDSCAPE, which selects the landscape background
     * set; XGA keeps the single set from initFileListBg.
     */
    public void calculateFileListBg(){
		if(!Switcher.XGA)
    	{
    		if(2 == context.getResources().getConfiguration().orientation) {    			
    			this.filelist_up.setBackgroundDrawable(switcher.images.getFilelist_up_land());
            	this.filelist_middle.setBackgroundDrawable(switcher.images.getFilelist_middle_land());
            	this.filelist_down.setBackgroundDrawable(switcher.images.getFilelist_down_land());
        	}else{
        		this.filelist_up.setBackgroundDrawable(switcher.images.getFilelist_up());
            	this.filelist_middle.setBackgroundDrawable(switcher.images.getFilelist_middle());
            	this.filelist_down.setBackgroundDrawable(switcher.images.getFilelist_down());
        	}
    		
    	}
    }


    /**
     * Worked example, phone in portrait with density 1.5 and an 800 px tall screen: 8 rows give
     * ceil((8*58+76)*1.5)=810, capped at 800-ceil(44*1.5)=734, and the middle frame gets
     * 734-ceil(76*1.5)=620. With 5 rows or fewer the height is fixed at ceil(366*1.5)=549. On XGA
     * a 1024-wide screen gives min(682,350)=350 px of width.
     */
    public void calculateFileListHW(){
    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    	int screenWidth = wm.getDefaultDisplay().getWidth();
    	int screenHight = wm.getDefaultDisplay().getHeight();
    	int topGap = 44;
    	int headerbottomGap = 76;
    	int rowHeight = 58;
    	if(Switcher.XGA){
    		filelsit_width = 350; 
    		filelsit_hight = 560; 
    		filelsit_width = Math.min(screenWidth*2/3,filelsit_width);
    		filelsit_hight = Math.min(screenHight*2/3, filelsit_hight);
    	}else{
    		filelsit_width = screenWidth;  		
    		// Orientation 1 is Configuration.ORIENTATION_PORTRAIT; in landscape the list fills the
    		// screen below the top gap once it has more than 3 rows.
    		if(1 == getResources().getConfiguration().orientation) {  			
    			int cout = fileListAdapter.getCount();
    			if(cout<=5){
    				filelsit_hight = (int) Math.ceil( (5*rowHeight + headerbottomGap) *switcher.metrics.density);
    			}else{
    				filelsit_hight = Math.min((int)Math.ceil((cout*rowHeight+headerbottomGap)*switcher.metrics.density), screenHight - (int)Math.ceil(topGap*switcher.metrics.density));
    			}
    		}else{
    			if(fileListAdapter.getCount()<=3){
    				filelsit_hight = (int) Math.ceil( (3*rowHeight + headerbottomGap)*switcher.metrics.density);
    			}else{
    				filelsit_hight = screenHight - (int)Math.ceil(topGap*switcher.metrics.density);
    			}
    		}
    	}   	    	
        ViewGroup.LayoutParams layoutParamslist = filelist_middle.getLayoutParams();
        // The middle frame holds the rows, so it gets the panel height minus the header and footer
        // gap.
        layoutParamslist.height = filelsit_hight - (int)Math.ceil(headerbottomGap*switcher.metrics.density);
        filelist_middle.setLayoutParams(layoutParamslist);
        
        ViewGroup.LayoutParams layoutParams = this.view.getLayoutParams();
        layoutParams.width = filelsit_width;
        layoutParams.height = filelsit_hight;
        this.view.setLayoutParams(layoutParams);
    }


    /**
     * Jumps to the file shown in the selected tab. It reloads that tab's parent folder when it
     * differs from the listed one, then posts the selection as a message so it runs after the new
     * adapter has been set. The analytics call is made on every click, even with one tab or none.
     */
    private View.OnClickListener locateListener = new View.OnClickListener(){
		public void onClick(View v){			
			TabController tab = (TabController)context;			
			if (tab.tab_host.getTabWidget().getChildCount() > 1) {
			    TabController.TabViewData tabViewData = tab.getSelectTabViewData();
			    if (tabViewData != null) {
			    	String parentId = tabViewData.getParentId();
			    	String fileId =  tabViewData.getModfileId();
					if (!currentFileId.equals(parentId)) {	
						selectedFolderForLocate(parentId);	
					}
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("locatefileid", fileId);
					msg.setData(bundle);	
					locateFileHandler.sendMessage(msg);
				}
			}
			dmFileSystem.requestGA("rev");
		}
	};   //定位按钮
    
    /**
     * Runs after enableDetailClickDownVisible posts to it. It takes the on-screen rectangle of the
     * stored view and, when the list's scrollY plus bottom is above that view's bottom, asks the
     * list to scroll the rectangle into view.
     */
    private Handler enableDetailClickDownVisibleHandler = new Handler(){
    	public void handleMessage(Message msg) {
    		int[] location = new int[2];
    		sv.getLocationOnScreen(location);
    		Rect rect = new Rect(location[0],location[1],location[0]+sv.getWidth(),location[1]+sv.getHeight());
    		
    		if (listView.getScrollY()+listView.getBottom() < sv.getBottom()){
    			listView.requestChildRectangleOnScreen(sv, rect, true);
    		}
    	}
    };
    
    /**
     * View handed over by the last enableDetailClickDownVisible call; the handler reads it later
     * on the UI thread.
     */
    private View sv;
    public void enableDetailClickDownVisible(View scrollview){
    	sv = scrollview;
    	Message msg = new Message();		
    	enableDetailClickDownVisibleHandler.sendMessage(msg);
    }   
    
    private Handler locateFileHandler = new Handler(){
    	public void handleMessage(Message msg) {
			String locatefileid = msg.getData().getString("locatefileid");
			locateFile(locatefileid);
    	}
    };
    
    private Handler locateFolderHandler = new Handler(){
    	public void handleMessage(Message msg) {
			String locatefolderid = msg.getData().getString("locatefolderid");
			locateFolder(locatefolderid);
    	}
    };
        
    /**
     * Selects the row for a folder id in the current folder's id-to-position map; an id with no
     * entry leaves the selection unchanged. The map needs an entry for currentFileId.
     */
    private void locateFolder(String locatefolderid)
    {
		// requestFocusFromTouch below puts the list into focus mode so setSelection shows a
		// visible highlight.
		Integer indexobj = (Integer) switcher.folder_fileIDToPositionMap.get(currentFileId).get(locatefolderid);
		if (indexobj != null) {	
			int selectIndex = (int)indexobj;
			listView.requestFocusFromTouch();
			listView.setSelection(selectIndex);
		}
    
    }
    
    private void locateFile(String locatefileid)
    {
		Integer indexobj = (Integer) switcher.folder_fileIDToPositionMap.get(currentFileId).get(locatefileid);
		if (indexobj != null) {	
			int selectIndex = (int)indexobj;
			listView.requestFocusFromTouch();
			listView.setSelection(selectIndex);
		}
    }
    
    /**
     * Forces a reload of the listed folder. Setting updateTime to the epoch makes the entry look
     * stale, the request is posted, and the spinner replaces the button. isNeedUpateFileList lets
     * the timer's updateList rebuild the list.
     */
    private View.OnClickListener refreshListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		DirEntry entry = dmFileSystem.getItemInfo(currentFileId);
    		entry.updateTime = new Date(0);
    		dmFileSystem.postRequest(currentFileId);
    		showWaitingForRefresh(true);
    		isNeedUpateFileList = true;
    		dmFileSystem.requestGA("r");
    	}
    };
    
    private Handler showWaitingForRefreshHandler = new Handler() {
    	public void handleMessage(Message msg) {
			boolean refreshShow = msg.getData().getBoolean("refreshShow");
			showWaitingForRefresh(refreshShow);
    	}
    };

    /**
     * Swaps the refresh button for its progress spinner, or back; onTimerStopWaitingForRefresh
     * restores the button after at most 21 ticks whether or not the reload has finished.
     */
    private void showWaitingForRefresh(boolean refreshShow) {
    	if(refreshShow){
    		refresh.setVisibility(View.GONE);
    		iconrefreshprogress.setVisibility(View.VISIBLE);
    	}else{
    		refresh.setVisibility(View.VISIBLE);
    		iconrefreshprogress.setVisibility(View.GONE);
    	}    		
    }
    
    /**
     * Detail popup built only on XGA, so it is null on other screens.
     */
    public TouchDialog fileDetailDialog ;
    public String filedetailSelectId;
    public FilePopController fileDetailView;
    
    /**
     * Only the positive button cancels; the flag is read by the download loop, which then deletes
     * the partial file.
     */
    private DialogInterface.OnClickListener downLoadCancelButtonLstener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case Dialog.BUTTON_POSITIVE:
					canceldownload = true;
			}
		}
	};
	
    private void sendDownLoadMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		downloadhandler.sendMessage(msg);
	}
	
	/**
	 * Message codes from the download worker: 0 starts, setting the bar maximum and falling
	 * through to 1, which shows progress; 2 means finished; 3 means cancelled or failed; -1 shows
	 * the error text from the bundle. Example for code 1: 3072 of 10240 bytes gives 3072*100/10240
	 * = 30%. The long cast keeps sizes above about 21 MB from overflowing int when multiplied by
	 * 100.
	 */
	private Handler downloadhandler = new Handler() {
    	public void handleMessage(Message msg) {
    		if (!Thread.currentThread().isInterrupted()) {
    			switch (msg.what) {
    			case 0:
    				downLoadProgressBar.setMax(fileSize);
				case 1:				
					downLoadProgressBar.setProgress(downLoadFileSize);		
					int result = (int) ((long) downLoadFileSize * 100 / fileSize);
					resultView.setText(result + "%");
					break;
					
				case 2:
					Toast.makeText(context, dmFileSystem.getLocalizedString(R.string.listView_canNotFindDownloadMessage6), Toast.LENGTH_LONG).show();
					if (download != null){
						download.dismiss();
		    			download = null;
					}
					
					// Gives the local copy the server's modify time, and then flags
					// onTimerCheckDownloadFile to run the pending open or mail action.
					DirEntry entry = dmFileSystem.getItemInfo(filedetailSelectId);					
		    		String filename = dmFileSystem.getOpenWithFilePath(entry, false);
		    		long time = entry.modifyTime.getTime();
		    		boolean success = new File(filename).setLastModified(time);
		    		KSLog.d("file setLastModified", success +"time:"+time);
					isNeedUpateDownloadFile = true;
					break;
					
				case 3:
					canceldownload = false;
					if (download != null){
						download.dismiss();
		    			download = null;
					}
					break;
					
				case -1:
					String error = msg.getData().getString("error");
	    			Toast.makeText(context, error, Toast.LENGTH_LONG).show();
	    			break;
				}    		
    		}
    		super.handleMessage(msg);
    	}
    };
    
    /**
     * Starts getDataSource on a new thread after a 500 ms pause. The caller assigns the download
     * dialog only after this returns. An exception from getDataSource, including its validation
     * failures, dismisses the dialog if one exists.
     */
    private void download(final String fileID) {
    	try {
    		Runnable r = new Runnable() {
    			public void run() {
    				 try {    		
    					 try{
    						 Thread.sleep(500);
    		    		}catch (Exception e) {

    		    		}
    					 try{
    						 canceldownload = false;
        					 getDataSource(fileID);
        				}catch (Exception e) {
        					if (download != null){
        						download.dismiss();
        		    			download = null;
        					}
        				}
    				}catch (Exception e) {					
    				}
    			}
    		};
    		(new Thread(r)).start();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Checks, in order: the entry exists, a local sdcard path exists, the server gives a download
     * URL, the length is positive and a stream opens; each failure throws. It then writes the file
     * from offset 0 in 1 KB chunks and posts code 1 after each one. Cancellation or an exception
     * deletes the file and posts code 3; success posts code 2. The stream and file are closed in
     * every case.
     */
    private void getDataSource(String fileId) throws Exception {
    	DirEntry entry = dmFileSystem.getItemInfo(fileId);
		if(entry == null) {
			throw new RuntimeException(dmFileSystem.getLocalizedString(R.string.listView_canNotFindDownloadMessage1));
		}
		if(dmFileSystem.localSdcardPath == null) {
			throw new RuntimeException(dmFileSystem.getLocalizedString(R.string.listView_canNotFindDownloadMessage2));
		}    		
    	String filename = dmFileSystem.getOpenWithFilePath(entry, false);
    	
		
		String strURL = dmFileSystem.requestDownload(fileId);
		
		if (strURL == null) {
			throw new RuntimeException( dmFileSystem.getLocalizedString(R.string.listView_canNotFindDownloadMessage3));
		}
		
		HttpURLConnection conn = null;

		try {			
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		fileSize = conn.getContentLength();
		if (fileSize <= 0){	
			throw new RuntimeException( dmFileSystem.getLocalizedString(R.string.listView_canNotFindDownloadMessage4));
		}	
		
		InputStream input = conn.getInputStream();
		
		if (input == null){
			throw new RuntimeException( dmFileSystem.getLocalizedString(R.string.listView_canNotFindDownloadMessage5));
		}
		

		RandomAccessFile oSavedFile = null;		
		long nPos = 0;			
		
		try {		
			// Creates the parent folders only when the path has a separator after its first
			// character.
			int pos = StringUtil.getPathLastIndex(filename);
			if(pos > 0){
				String strFolder = filename.substring(0, pos);
				File file = new File(strFolder);
				if (!file.isDirectory()) {
					file.mkdirs();
				}							
			}
			
			File file = new File(filename);
			// A file left from an earlier download is removed, so the new copy always starts
			// empty.
			if(file.exists()){
				file.delete();
			}
			file.createNewFile();
			    oSavedFile = new RandomAccessFile(file, "rw");
			    oSavedFile.seek(nPos);
	    		byte b[] = new byte[1024];
	    		int nRead;
	    		this.downLoadFileSize = 0;
	    		sendDownLoadMsg(0);
				while((nRead=input.read(b, 0, 1024)) > 0) {
					if (!canceldownload ){
						oSavedFile.write(b, 0, nRead);
			    		this.downLoadFileSize += nRead;
			    		sendDownLoadMsg(1);
					}
					else{						
						sendDownLoadMsg(3);
						file.delete();
						return;
					}
				}
				sendDownLoadMsg(2);
	    } catch (Exception e) {
	    	new File(filename).delete();
	    	sendDownLoadMsg(3);
	    		   
	    } finally {		    		
	    	try{
	    		if(input != null)
	    			input.close();
	    		if(oSavedFile != null)
	    			oSavedFile.close();
    		}catch(IOException e)
			{
				
			}
	    }
		
	}
    
    /**
     * Observers are held weakly, so registering here does not keep them alive; references that
     * have been cleared are dropped the next time observers are notified.
     */
    private ArrayList<WeakReference<DataSetObserver>> mObservers = new ArrayList<WeakReference<DataSetObserver>>();

    public void addObserver(DataSetObserver observer) {
        WeakReference<DataSetObserver> obs = new WeakReference<DataSetObserver>(observer);
        mObservers.add(obs);
    }

    private void notifyObservers() {
        ArrayList<WeakReference<DataSetObserver>> observers = mObservers;
        // Walks backwards so removing a cleared reference by index does not skip the next element.
        for (int i = observers.size() - 1; i >= 0; --i) {
            WeakReference<DataSetObserver> weak = observers.get(i);
            DataSetObserver obs = (DataSetObserver) weak.get();
            if (obs != null) {
                obs.onChanged();
            }
            else {
                observers.remove(i);
            }
        }
    }
    
    /**
     * Loads a folder into a new list, not the displayed one, and records each child's parent in
     * parentFolderIdMap. It returns false, without recording anything, while the folder is still
     * WaitingForWeb.
     */
    private boolean updateFolder(String folderId) {
		FileSystemList list = new FileSystemList().initFileSystem(dmFileSystem, folderId, 0, false);
		
		// WaitingForWeb type means that this folder's data has not been
		// downloaded from the server yet.
		if (list.type != FileType.WaitingForWeb) {
			int len = list.arrChildFolders.size();
			for (int i = 0; i < len; i++) {
				FileSystemList temp = list.arrChildFolders.get(i);
				if (!temp.fileID.equals(folderId)) {
					switcher.parentFolderIdMap.put(temp.fileID, folderId);
				}
			}
			return true;
		}
		return false;
	}
    
    /**
     * Makes folderId the listed folder. The root maps to itself in parentFolderIdMap so the parent
     * lookup below resolves. When the data is missing or stale, the progress bar shows, the list
     * stays unsorted and isNeedUpateFileList hands the reload to the timer. Otherwise the list is
     * sorted and the expanded state reset right away. A null id does nothing.
     */
    public void selectedFolder(String folderId) {
    	if (folderId != null) {	
    		dmFileSystem.postRequest(folderId);
    		if (rootId.equals(folderId)) { 
    			parentfolder.setVisibility(View.GONE);
    			switcher.parentFolderIdMap.put(folderId, folderId);
    		} else {
    			parentfolder.setVisibility(View.VISIBLE);
    		}
    		data.initFileSystem(dmFileSystem, folderId, 0, false);  	    		
    		
    		checkNeedUpdate();
    		if (bIsNeedUpdate) {
    			isNeedUpateFileList = true;
    		}else{
    			data.sort();
    		}
    		updateprogressBar.setVisibility(bIsNeedUpdate?View.VISIBLE:View.GONE);
    		folder.setText(data.name);
    		int len = data.arrChildFolders.size();
			for (int i = 0; i < len; i++) {
				FileSystemList temp = data.arrChildFolders.get(i);
				if (!temp.fileID.equals(folderId)) {
					// Records each child's parent so the parent-folder button can step back from
					// any child.
					switcher.parentFolderIdMap.put(temp.fileID, folderId);
				} 
			}
			currentFileId = data.fileID;  						
    		// Needs the folder's parent in parentFolderIdMap; the root maps to itself, so the
    		// button text for the root is the root's own name.
    		parentfolder.setText(dmFileSystem.getItemInfo(switcher.parentFolderIdMap.get(folderId)).name);
    		fileListAdapter.setData(data);  
    		fileListAdapter.updateFileIDToPosition(bIsNeedUpdate);
    		if (!isNeedUpateFileList){
    			fileListAdapter.newExpanded(fileListAdapter.getCount());
    		}
    		listView.setAdapter(fileListAdapter);
    		calculateFileListHW();
    	}
    }
    
    /**
     * Faster variant of selectedFolder used when locating. It sends no server request and does no
     * staleness check, passes true as the last initFileSystem argument, always hides the progress
     * bar, and records no child parents.
     */
    public void selectedFolderForLocate(String folderId) {
    	if (folderId != null) {	
    		if (rootId.equals(folderId)) { 
    			parentfolder.setVisibility(View.GONE);
    		} else {
    			parentfolder.setVisibility(View.VISIBLE);
    		}
    		data.initFileSystem(dmFileSystem, folderId, 0, true);  	   
    		
			
    		folder.setText(data.name);
    		updateprogressBar.setVisibility(View.GONE);
			currentFileId = data.fileID;
    		
    		parentfolder.setText(dmFileSystem.getItemInfo(switcher.parentFolderIdMap.get(folderId)).name);    		
    		
    		fileListAdapter.setData(data);  
    		fileListAdapter.updateFileIDToPosition(false);
    		fileListAdapter.newExpanded(fileListAdapter.getCount());
    		listView.setAdapter(fileListAdapter);
    		calculateFileListHW();
    	}
    }

	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {			
			// The position indexes directly into the listed folder's children.
			FileSystemList item = data.getChild(position);		
			if (item.type == FileType.FOLDER) {
				selectedFolder(item.fileID);
			}else{
				selectedFile(item.fileID);	
			}
	}
		
	/**
	 * Steps up to the parent folder. The bundle captures the folder being left before
	 * selectedFolderForLocate overwrites currentFileId. The posted message then selects that
	 * folder inside the parent, using the parent as the map key.
	 */
	public void onClick(View v) {
		if(currentFileId != null){
			String folderId = switcher.parentFolderIdMap.get(currentFileId);			 
			Message msg = new Message();		
			Bundle bundle = new Bundle();
			bundle.putString("locatefolderid", currentFileId);
			msg.setData(bundle);
			selectedFolderForLocate(folderId);	
			locateFolderHandler.sendMessage(msg);			
		}
		
	}
    
    
    public void selectedFile(String fileId) {
        switchToContent(fileId);
    }
    
    /**
     * Walks the ancestors of a file, skipping the root. It remembers the upload folder as the next
     * tab's parent. Only on the first call, while hasUpdateUploadFolder is false, it refreshes
     * each ancestor's child-to-parent entries. Then it opens the file as content.
     */
    public void selectedFileWithParents(String fileId, List<String> parentsID)
    {    	
    	String uploadFolderID = dmFileSystem.uploader.getFolderId();
    	for (String parentID : parentsID)
    	{
    		if (!parentID.equals(dmFileSystem.getRootId()))
    		{
    			if (parentID.equals(uploadFolderID))
    				currentParentId = parentID;
    			if (!switcher.hasUpdateUploadFolder)
    			{
    				updateFolder(parentID);
    			}
    		}
    	}
    	switcher.hasUpdateUploadFolder = true;
        switchToContent(fileId);
    }
	
	/**
	 * Opens the file in another app with ACTION_VIEW and a MIME type guessed from its extension.
	 * It tells TabController which file id was opened; when no app can take the intent, a toast
	 * shows the extension.
	 */
	private void openFile(String fileName) {
		File f = new File(fileName);
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("openfile", true);
		String type = getMIMEType(f);
		intent.setDataAndType(Uri.fromFile(f), type);
		// remember which file is being opened by the external application
		((TabController)context).setOpenWithFileID(fileDetailID);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			String strFormat = StringUtil.pathExtension(fileName);
			String strMessage = StringUtil.stringWithFormat(dmFileSystem.getLocalizedString(R.string.no_application), strFormat);
			Toast.makeText(context, strMessage, Toast.LENGTH_SHORT).show();
		}
	}	
	
	private String getMIMEType(File f) {
		String type = "*";
		String fName = f.getName();
		String end = StringUtil.pathExtension(fName).toLowerCase();
		if (end.equals("pdf")) {
			type = "application/pdf";
			return type;
		} else if (end.equals("m4a") || end.equals("mp3") || end.equals("mid") || end.equals("xmf") 
				|| end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png") || end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		}
		type += "/*";
		return type;
	}
	
	/**
	 * Schedules UpdateTask at a fixed delay of period ms (100 by default); calling again while a
	 * timer runs does nothing, and setUpdatePeriod only affects timers started later.
	 */
	public void startUpdateTimer() {
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new UpdateTask(), 0, period);
		}
	}
	
	public void stopUpdateTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Runs on the Timer thread and counts ticks only while logged in. Content and download checks
	 * run every tick. At the default 100 ms, the list update runs every 2.3 s, the spinner reset
	 * every 2.1 s, and the tab auto-hide every 8 s. UI changes go through Handlers.
	 */
	private class UpdateTask extends TimerTask {
		@Override
		public void run() { 
			if(dmFileSystem.isLoggedin()){
				loadFileTickCount += 1; 
				loadDownloadFileTickCount += 1;
				updateListViewTickCount += 1;
				ShowTabTickCount += 1;
				stopWaitingForRefreshTickCount += 1;
				if (loadFileTickCount >= kLoadContentFileTickCount) {
					onTimerCheckContentFile();
					loadFileTickCount = 0;
				}
				if (loadDownloadFileTickCount >= kLoadDownloadFileTickCount) {
					onTimerCheckDownloadFile();
					loadDownloadFileTickCount = 0;
				}
				if (updateListViewTickCount >= kUpdataListViewTickCount) {
					onTimerUpdateListView();
					updateListViewTickCount = 0;
				}
				if (stopWaitingForRefreshTickCount >= kStopWaitingForRefreshTickCount){
					onTimerStopWaitingForRefresh();
					stopWaitingForRefreshTickCount = 0;
				}
				if (ShowTabTickCount >= kShowTabTickCount){
					sendShowTabMsg(false);
					ShowTabTickCount = 0 ;
				}
			}			
		}
	}
	
	/**
	 * Resets the auto-hide counter. forshow true always shows the tab bar; otherwise the bar's
	 * visibility is toggled.
	 */
	public void doTouch(boolean forshow){
		ShowTabTickCount = 0;
		if (forshow){
			((TabController)context).showTab(true);
		}else if (((TabController)context).isTabShow()){
			((TabController)context).showTab(false);
		}else{
			((TabController)context).showTab(true);
		}
	}
	
	private Handler showTabhandler = new Handler(){
		public void handleMessage(Message msg) {
			boolean showTabFlag = msg.getData().getBoolean("showTabFlag");
			((TabController)context).showTab(showTabFlag);
		}
	};
	
	/**
	 * Skips the message when there are no tabs, a popup is open, or the tab bar is already in the
	 * requested state, so repeated ticks post nothing.
	 */
	private void sendShowTabMsg(boolean showFlag){
		TabController tab = (TabController)context;
		if( tab.tabArray.size() == 0 || tab.filePopWindow.isShowing() || tab.optPopWindow.isShowing() || ((TabController)context).isTabShow() == showFlag  ){
			return;
		}
		
			
		Message msg = new Message();		
		Bundle bundle = new Bundle();
		bundle.putBoolean("showTabFlag", showFlag);
		msg.setData(bundle);			
		showTabhandler.sendMessage(msg);
	}
	
    
	/**
	 * Adds a tab on the UI thread: viewType 0 is web content, 1 an image and 2 the upload view
	 * with a localized title. Any other value adds nothing, and a null or empty file id is
	 * ignored.
	 */
	Handler addTabHandler = new Handler() {
		public void handleMessage(Message msg) {
			String selectFileId = msg.getData().getString("selectFileId");
			String parentId =msg.getData().getString("parentId");
			int viewType = msg.getData().getInt("viewType");
			TabController tab = ((TabController)context);
			if(selectFileId != null && selectFileId.length() > 0) {
				
				ShowTabTickCount = 0;
				((TabController)context).filePopWindow.dismiss();
				if(viewType == 0)
					tab.addTab(dmFileSystem.getItemInfo(selectFileId).name, WebcontentView.class, selectFileId,parentId);
				else if(viewType == 1)
					tab.addTab(dmFileSystem.getItemInfo(selectFileId).name, ViewImage.class, selectFileId,parentId);
				else if(viewType == 2) {
					tab.addTab(switcher.getString(R.string.listView_uploadViewName), FileUploadController.class, selectFileId,parentId);
				}
				
			}
		}
	}; 
		
	/**
	 * The tick counters are static, so every instance of this class shares them.
	 */
	private static int loadFileTickCount = 0;
	private static final int kLoadContentFileTickCount = 1;
	private static int loadDownloadFileTickCount = 0;
	private static final int kLoadDownloadFileTickCount = 1;
	private static int updateListViewTickCount = 0;
	private static final int kUpdataListViewTickCount = 23;
	private static int ShowTabTickCount = 0;
	private static final int kShowTabTickCount = 80;
	private static int stopWaitingForRefreshTickCount = 0;
	private static final int kStopWaitingForRefreshTickCount = 21;
	
	private ViewDataContentItem contentFileData;
	private boolean isNeedAddTabForContentFile;
	private boolean isNeedUpateFileList = false;
	private boolean isNeedUpateDownloadFile;
	private String fileDetailID;
	
    /**
     * Releases the content shown before, then requests the new file; the tab itself is added later
     * by onTimerCheckContentFile.
     */
    public void switchToContent(String fileID) {
		cleanUpContent();
		triggerShowFile(fileID);
    }
    
    /**
     * Only records the request: the pooled view data plus a flag that the next timer tick turns
     * into a tab. Nothing happens when the pool returns null.
     */
    private synchronized void triggerShowFile(String fileID) {
    	ViewDataContentItem viewData = switcher.viewDataPool.refViewDataByFileID(fileID);
        if (viewData != null) {
        	contentFileData = viewData;
        	isNeedAddTabForContentFile = true;
        }
    }
    
    /**
     * Uses the local copy when one exists. Otherwise it sends an analytics request, builds the
     * progress dialog views before starting the worker that fills them, and shows a dialog whose
     * positive button cancels. Without an sdcard path it only shows a toast.
     */
    public void triggerOpenWithByFileID(String fileID) {
    	if(dmFileSystem.localSdcardPath == null) {
			Toast.makeText(context, dmFileSystem.getLocalizedString(R.string.listView_canNotFindDownloadMessage2), Toast.LENGTH_LONG).show();
			return;
		} 
    	String strLocal = switcher.fileSystem.getLocalOpenWithFileURL(fileID);
    	if (strLocal == null ||strLocal.length() == 0 ){
    		String strName = switcher.fileSystem.getItemInfo(fileID).name;
    		String strURL = dmFileSystem.getGAExtString("o_", strName);
			dmFileSystem.requestGA(strURL);
			
    		download_dialog = LayoutInflater.from(context).inflate(R.layout.download, null);				
	    	downLoadProgressBar = (ProgressBar)download_dialog.findViewById(R.id.downloadbar);
	    	resultView = (TextView)download_dialog.findViewById(R.id.resultView);
    		download(fileID);
    		download = new AlertDialog.Builder(context).setTitle(dmFileSystem.getLocalizedString(R.string.listView_canNotFindDownloadMessage))
    		.setView(download_dialog)
    		.setPositiveButton(dmFileSystem.getLocalizedString(R.string.view_btnCancel), downLoadCancelButtonLstener).show();
    	}
    	else{
    		Toast.makeText(context, dmFileSystem.getLocalizedString(R.string.listView_canNotFindDownloadMessage6), Toast.LENGTH_LONG).show();
    		openFile(strLocal);    			
    	}
    }
    
    /**
     * Like triggerOpenWithByFileID, except that it does not check the sdcard path here and mails
     * the local copy directly; getDataSource rejects a missing path.
     */
    public void triggerSendMailByFileID(String fileID) {
    	String strLocal = switcher.fileSystem.getLocalOpenWithFileURL(fileID);
    	if (strLocal == null ||strLocal.length() == 0 ){
    		String strName = switcher.fileSystem.getItemInfo(fileID).name;
    		String strURL = dmFileSystem.getGAExtString("e_", strName);
			dmFileSystem.requestGA(strURL);
			
    		download_dialog = LayoutInflater.from(context).inflate(R.layout.download, null);				
	    	downLoadProgressBar = (ProgressBar)download_dialog.findViewById(R.id.downloadbar);
	    	resultView = (TextView)download_dialog.findViewById(R.id.resultView);
    		download(fileID);
    		download = new AlertDialog.Builder(context).setTitle(dmFileSystem.getLocalizedString(R.string.listView_canNotFindDownloadMessage0))
    		.setView(download_dialog)
    		.setPositiveButton(dmFileSystem.getLocalizedString(R.string.view_btnCancel), downLoadCancelButtonLstener).show();
    	}
    	else{    		    			
    		sendMail(Uri.fromFile(new File(strLocal)));
    	}
    }
    
    /**
     * Hands the current content back to the pool. Type 259, which onTimerCheckContentFile maps to
     * the upload view, is always marked out of date. Other types are marked when their load date
     * is before the entry's updateTime. The pool then drops all data marked out of date.
     */
    private synchronized void cleanUpContent() {
    	
    	if(contentFileData != null) {
    		if(259 == contentFileData.type)
    		{
    			contentFileData.isOutOfDate = true;
    		}
    		else {
    			DirEntry fileEntry = dmFileSystem.getItemInfo(contentFileData.fileID);
        		if(fileEntry != null && contentFileData.date.before(fileEntry.updateTime)) {
        			contentFileData.isOutOfDate = true;
        		}
    		}
		    switcher.viewDataPool.releaseViewData(contentFileData);
		    switcher.viewDataPool.releaseAllOutOfDateData();
		    contentFileData = null;
    	}
    }
    
    /**
     * Runs the pending action once the finished download has a local path. The action type is
     * copied into a final local before the field is reset to -1, so the posted runnable still sees
     * 0 or 1. The post puts openFile and sendMail on the UI thread.
     */
    private void onTimerCheckDownloadFile() {
    	if (isNeedUpateDownloadFile){
    		if (filedetailSelectId != null){
    			final String strLocal = switcher.fileSystem.getLocalOpenWithFileURL(filedetailSelectId);
    			if (strLocal != null &&strLocal.length() != 0){
    				isNeedUpateDownloadFile = false;
    				final int actionType = downloadFileActionType;
    				downloadhandler.post(new Runnable() {
    					public void run() {
    				if (actionType == 0){
    					openFile(strLocal);	
    				}
    				else if (actionType == 1){
    					sendMail(Uri.fromFile(new File(strLocal)));
    				}
    					}
    				});
    				downloadFileActionType = -1;
    			}
    		}
    	}
    }
    
    /**
     * Builds a mail intent with the file attached and empty recipient, subject and body, shown
     * through a chooser; a toast is shown if nothing can handle it.
     */
    private void sendMail(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        intent.putExtra(Intent.EXTRA_SUBJECT,"");
        intent.putExtra(Intent.EXTRA_TEXT,"");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        try{        
        	context.startActivity(Intent.createChooser(intent,dmFileSystem.getLocalizedString(R.string.listView_email_choose)));
        }catch(ActivityNotFoundException e){
        	Toast.makeText(context, dmFileSystem.getLocalizedString(R.string.listView_sendEmailErrMsg2), Toast.LENGTH_SHORT).show();
        }
        
	}
    
    /**
     * Turns the pending content request into a tab message. The parent id is the one-shot
     * currentParentId when set, else the listed folder. Content type 3 maps to viewType 0, 2 to 1
     * and 259 to 2; any other type leaves viewType unset, and Bundle.getInt then returns 0. The
     * date stamp is what cleanUpContent later compares with updateTime.
     */
    private synchronized void onTimerCheckContentFile() {
		if (null != contentFileData && isNeedAddTabForContentFile) {
			switcher.viewDataPool.CheckLoadViewContent(contentFileData);
			Bundle bundle = new Bundle();
			Message message = new Message();
			bundle.putString("selectFileId", contentFileData.fileID);
			if (currentParentId != null) {	
				bundle.putString("parentId", currentParentId);
				currentParentId = null;
			}else{
				bundle.putString("parentId", currentFileId);
			}
			if(3 == contentFileData.type)
				bundle.putInt("viewType", 0);
			else if (2 == contentFileData.type)
				bundle.putInt("viewType", 1);
			else if (259 == contentFileData.type)
				bundle.putInt("viewType", 2);
			
			isNeedAddTabForContentFile = false;
			contentFileData.date = new Date();
			message.setData(bundle);
			addTabHandler.sendMessage(message);
		}
	}
    
    private void onTimerUpdateListView() {
    	if (isNeedUpateFileList)
    		updateList();    	    	
    }
    
    /**
     * Hides the refresh spinner on the UI thread if it is still showing.
     */
    private void onTimerStopWaitingForRefresh() {
    	if (iconrefreshprogress.getVisibility() != View.GONE){
    		Message msg = new Message();					
    		Bundle bundle = new Bundle();
    		bundle.putBoolean("refreshShow", false);
    		msg.setData(bundle);
    		showWaitingForRefreshHandler.sendMessage(msg);	
    	}
    }
    
    /**
     * WaitingForWeb always needs an update; a folder asks its own data; any other type never does.
     */
    private void checkNeedUpdate() {
		bIsNeedUpdate = false;
		if (FileType.WaitingForWeb == data.type) {
				bIsNeedUpdate = true;
		} else if (FileType.FOLDER == data.type) {
			bIsNeedUpdate = data.isNeedUpdate(dmFileSystem);		
		}    	
    }
    
    
    /**
     * Called from the timer thread. A stale folder is reloaded through filelistUpdateHandler on
     * the UI thread. A fresh one clears the pending flag and, when enabled, prefetches its child
     * folders.
     */
    public void updateList() {
    	checkNeedUpdate();
		if (bIsNeedUpdate) {
			Message message = new Message();
			filelistUpdateHandler.sendMessage(message);
		} else {
			isNeedUpateFileList = false;
			if (isAutoUpdateChildren) {
				for (FileSystemList list : data.arrChildFolders) {
					dmFileSystem.postRequest(list.fileID, true);
				}
			}
		}
    }
        
    Handler filelistUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			setFolderId(true);
		}
	};
	
	/**
	 * Reloads the listed folder with 100 and true passed to initFileSystem. Only a loaded folder
	 * is applied: observers are notified, the flags are cleared, child parents are recorded, and
	 * the expansion, size and progress bar are updated. Otherwise bIsNeedUpdate stays true, and
	 * isNeedUpateFileList stays set so the timer tries again.
	 */
	public void setFolderId(boolean isUpdateChildren) {
		FileSystemList fileInfo = data.initFileSystem(dmFileSystem, currentFileId, 100, true);
		if (FileType.WaitingForWeb != fileInfo.type && FileType.DELETED != fileInfo.type && FileType.FILE != fileInfo.type) {
			notifyObservers();
			bIsNeedUpdate = false;
			isNeedUpateFileList = false;
			if (isUpdateChildren && isAutoUpdateChildren) {
				for (FileSystemList list : data.arrChildFolders) {
					dmFileSystem.postRequest(list.fileID, true);
				}
			}
			int len = data.arrChildFolders.size();
			for (int i = 0; i < len; i++) {
				FileSystemList temp = data.arrChildFolders.get(i);
				switcher.parentFolderIdMap.put(temp.fileID, data.fileID);
			}
			fileListAdapter.newExpanded(fileListAdapter.getCount());
			calculateFileListHW();
			if(updateprogressBar.getVisibility() == View.VISIBLE)
				updateprogressBar.setVisibility(View.GONE);			
		} else	
			bIsNeedUpdate = true;
	}
    
    public void setUpdatePeriod(long period) {
		this.period = period;
	}
    
    public void setFileDetailID(String fileID) {
    	fileDetailID = fileID;	
	}	
    
    /**
     * Swaps the row-down button's pressed and normal backgrounds; returning false lets the click
     * still reach its listener.
     */
    public View.OnTouchListener rowdownImageListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) { 
				v.setBackgroundResource(R.drawable.button_rowdown_press);
		     } else if (event.getAction() == MotionEvent.ACTION_UP) { 
		    	 v.setBackgroundResource(R.drawable.button_rowdown);
		     }

			return false;
		}
    };
    
    /**
     * These buttons act on fileDetailID, which setFileDetailID must set first.
     */
    public View.OnClickListener delfileLstener = new View.OnClickListener() {

		public void onClick(View v) {
			((TabController)context).delFile(fileDetailID);
		}
	};
	
	
	public View.OnClickListener openfileLstener = new View.OnClickListener() {

		public void onClick(View v) {
			((TabController)context).fileOpenWith(fileDetailID);
		}
	};
	
	public View.OnClickListener sendmailfileLstener = new View.OnClickListener() {

		public void onClick(View v) {
			((TabController)context).fileSendMail(fileDetailID);
		}
	};
	


	/**
	 * Detail popup that closes on any touch. dismiss restores the anchor's detail image, so
	 * setAnchor must be called before the dialog can be dismissed.
	 */
	class TouchDialog extends Dialog{
		private ImageView anchor;
		
		public TouchDialog(Context context, int theme) {
			super(context, theme);
		}
		
		public boolean onTouchEvent(MotionEvent event) {
			dismiss();
			return super.onTouchEvent(event);
		}
		
		public void setAnchor(ImageView anchor){
			this.anchor = anchor;
		}
		
		public void dismiss(){
			anchor.setImageBitmap(switcher.images.getFiledetail());
			super.dismiss();		
		}
		
		/**
		 * Places the popup 5 px to the right of the anchor, level with its middle, as offsets from
		 * the screen centre. Example: screen 1024x768, anchor right 300, top 200, height 40,
		 * popWidth 400 gives xPos 305 and yPos 220, so x = -512+305+200 = -7 and y = -384+220 =
		 * -164.
		 */
		public void location(){
			int[] location = new int[2];
    		anchor.getLocationOnScreen(location);
    		Rect anchorRect = new Rect(location[0],location[1],location[0]+anchor.getWidth(),location[1]+anchor.getHeight());
    		int xPos = anchorRect.right + 5;
			int yPos = anchorRect.top + anchorRect.height() / 2;
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			WindowManager wm = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);
	    	int screenWidth = wm.getDefaultDisplay().getWidth();
	    	int screenHeight = wm.getDefaultDisplay().getHeight();
	    	
			lp.x = -screenWidth/2 + xPos + fileDetailView.popWidth/2; 
			lp.y = -screenHeight/2 + yPos;
			getWindow().setAttributes(lp);
		}
		
	}

    // Scroll    
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    	// Pauses the synchronizer while the list is flung or dragged; going idle resumes it and
    	// asks for a garbage collection.
    	if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
    		dmFileSystem.synchronizer.pauseFlag = true;			
    	} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
    		dmFileSystem.synchronizer.pauseFlag = false;
    		System.gc();
    	} 
	}

	/**
	 * Left empty; only scroll state changes matter, and this method is required by the interface.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	
}
