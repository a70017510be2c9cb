/*
 * Shows the upload queue and lets the user choose a file to upload through one of a fixed set of
 * installed apps. onCreate binds the uploader's item list to FileUploadAdapter. A Timer runs off
 * the main thread; it is started in onStart or onResume and cancelled in onPause or onStop. On
 * every tenth tick while logged in, it posts to uploadHandler so the adapter refreshes on the main
 * thread. A chosen file returns through onActivityResult and goes to the parent TabController.
 */
package cn.norvavio.livespace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import cn.norvavio.livespace.fs.DmFileSystem;
import cn.norvavio.livespace.fs.UploadItem;
import cn.norvavio.livespace.launcher.LauncherItem;
import cn.norvavio.livespace.launcher.LauncherList;
import cn.norvavio.livespace.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FileUploadController  extends ListActivity{

	/**
	 * Package names whose launcher activities are offered in the file-choice dialog; they are
	 * gathered in LauncherApp.
	 */
	public static final String MEDIA = "com.cooliris.media";	
	public static final int COOKIE_SELECTFILE				= 1;
	public static final String FILEMANAGER = "com.adao.android.afm";	
	public static final String ES = "com.estrongs.android.pop";	
	public static final String ASTRO = "com.metago.astro";
	
	public FileUploadAdapter fileUploadAdapter;
	private List<UploadItem> uploadFiles;
	private Switcher switcher;
	private DmFileSystem dmFileSystem;
	private Timer timer;
	/**
	 * Timer period in milliseconds. With kUploadFileTickCount at 10, the list is checked about
	 * every 100 × 10 = 1000 ms.
	 */
	private long		period				= 100;
	private Button		upload;
	public AlertDialog 	launcherListDialog;
	
	private List<LauncherItem> launcherItems;
	private boolean needCheckUploadFile = true;
	private List<String> parents;
	
	
	private String [] LauncherApp = {ASTRO,ES,FILEMANAGER, MEDIA};

	private static final int kUploadFileTickCount		= 10;
	/**
	 * Static, so the count is shared by every instance and is not reset when the timer is stopped
	 * and restarted.
	 */
	private static int uploadFileTickCount 	= 0;
	
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
                
        setContentView(R.layout.file_upload_list);
        upload = (Button) findViewById(R.id.upload_file);
        upload.setOnClickListener(uploadLstener);
        
		switcher = (Switcher) getApplicationContext();
		dmFileSystem = switcher.getFileSystem();
        
		uploadFiles = dmFileSystem.uploader.getAll();
		fileUploadAdapter = new FileUploadAdapter(uploadFiles, this, switcher);
        setListAdapter(fileUploadAdapter);
        getListView().setCacheColorHint(0);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }
    
    public View.OnClickListener uploadLstener = new View.OnClickListener() {
		public void onClick(View view) {
			
			// Built once per activity, so apps installed later appear only after the activity is
			// recreated.
			if (null == launcherItems) {
				addLauncher();
			}
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					FileUploadController.this).setTitle(R.string.uploadView_file_choose)
					.setView(new LauncherList(FileUploadController.this, launcherItems));
			
			launcherListDialog = builder.show();
        }
	};
    
    /**
     * Queries every MAIN/LAUNCHER activity and keeps, via StringUtil.isHave against LauncherApp,
     * those from the listed packages, recording icon, label and component for each. If none of
     * those apps is installed, the list stays empty and the dialog shows no entries.
     */
    public void addLauncher() {
    	launcherItems = new ArrayList<LauncherItem>();
    	
		PackageManager pkgMgt = getPackageManager();

		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> resolveInfos = pkgMgt
				.queryIntentActivities(mainIntent, 0);

		for (int i = 0; i < resolveInfos.size(); i++) {
			ResolveInfo info = resolveInfos.get(i);
			ActivityInfo activityInfo = info.activityInfo;

			if ( StringUtil.isHave(LauncherApp, activityInfo.applicationInfo.packageName) ) {
				ComponentName cn = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);

				Drawable icon = activityInfo.loadIcon(pkgMgt);
				String label = activityInfo.loadLabel(pkgMgt).toString();
				LauncherItem launcherItem = new LauncherItem(icon, label, cn);
				launcherItems.add( launcherItem );
			}
		}
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if ( Activity.RESULT_OK == resultCode ) {
    		switch(requestCode){
    		case COOKIE_SELECTFILE: {
    			Uri uri = data.getData();
    			String srcFile= null;
    			
    			// The parent TabController resolves content URIs to a path, while file URIs carry
    			// the path directly. Any other scheme leaves srcFile null and nothing is uploaded.
    			if(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())){
    				srcFile= ((TabController)getParent()).getRealPathFromURI(uri); 
    			}else if(ContentResolver.SCHEME_FILE.equals(uri.getScheme())){
    				srcFile= uri.getPath(); 
    			}

    			if(srcFile!=null){
    		        File fl = new File(srcFile);
    		        if(fl.exists()){
    					Uri fileuri = Uri.fromFile(fl);
    					((TabController)getParent()).onUploadOneFile(fileuri);
    		        }
    			}
    			
    			break;
    		}
        	}
      	}
    }
    
   /**
    * Returns root, home and the uploader's folder, in that order, as the parent chain for an
    * uploaded file. The list is built once, then reused.
    */
   private List<String> getUploadParents() {
        if (parents == null) {
        	parents = new ArrayList<String>();
            parents.add(dmFileSystem.getRootId());
            parents.add(dmFileSystem.getHomeId());
            parents.add(dmFileSystem.uploader.getFolderId());
        }
        return parents;
    }
    
	protected void onResume() {
		super.onResume();
		// onStart and onResume both call this; the null check in startUpdateTimer stops the second
		// call from scheduling a second task.
		startUpdateTimer();	
	}
	
	protected void onStart() {
		super.onStart();
		startUpdateTimer();
	}
	
	protected void onPause() {
		super.onPause();
		stopUpdateTimer();
	}
	
	protected void onStop() {
		super.onStop();
		stopUpdateTimer();
	}
	
	public void onBackPressed (){		
		TabController tab=(TabController)this.getParent();
		tab.fileListView.doTouch(true);
		tab.doCloseTabForBack();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result= false;
		
		// The menu key is consumed here and opens the parent's pop-down menu unless it is already
		// showing; every other key gets default handling.
		if(keyCode== KeyEvent.KEYCODE_MENU){
			TabController tab=(TabController)this.getParent();
			tab.fileListView.doTouch(true);
			if(!tab.filePopWindow.isShowing()){
				tab.filePopWindow.showLikePopDownMenu(true);
			}
			result= true;
			
		}
		else
			result= super.onKeyDown(keyCode, event);
		
		return result;
	}
	
	protected void startUpdateTimer() {
		if (null == timer) {
			timer = new Timer();
			timer.schedule(new UpdateTask(), 0, period);
		}
	}
	
	protected void stopUpdateTimer() {
		if (null != timer) {
			// A cancelled Timer cannot be rescheduled, so it is dropped and startUpdateTimer makes
			// a fresh one.
			timer.cancel();
			timer = null;
		}
	}
	
	private class UpdateTask extends TimerTask {
		public void run() {
			
				if( switcher.fileSystem.isLoggedin() ){
					uploadFileTickCount++;
					
					if (uploadFileTickCount >= kUploadFileTickCount) {
						onTimerUploadFile();
						uploadFileTickCount= 0;
					
					}
				}
			
		
		}
	}
	
	/**
	 * Posts a refresh when the uploader first reports an update, then stays quiet while updates
	 * keep being reported. A tick with no update rearms the latch and also posts. Example: the
	 * sequence updated, updated, not updated posts on the first and third ticks.
	 */
	private void onTimerUploadFile() {
		
		if ( dmFileSystem.uploader.checkListUpdated() ) {
			if ( needCheckUploadFile ) {
				needCheckUploadFile = false;
				Message message = new Message();
				uploadHandler.sendMessage(message);
			}
		} else {
			needCheckUploadFile = true;
			Message message = new Message();
			uploadHandler.sendMessage(message);
		}
	}
	
	/**
	 * Created on the main thread along with the activity, so adapter updates run there rather than
	 * on the Timer thread.
	 */
	Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	fileUploadAdapter.update();
        }
	};
	
	protected void onListItemClick (ListView l, View v, int position, long id){
		UploadItem uploadItem = uploadFiles.get(position);
		// Only items whose status is 3 navigate; they select the item's fileId under the upload
		// parent chain.
		if (uploadItem.status == 3){
			TabController tab=(TabController)this.getParent();
			tab.fileListView.selectedFileWithParents(uploadItem.fileId, getUploadParents());
		}
	}
	
	static final int DRAG_MIN_DISTANCE = 30;
	private float mOldTouchValue;
	private boolean mdragFlag =false;
	
	/**
	 * A move of at least DRAG_MIN_DISTANCE pixels left or right from the down point marks a drag.
	 * On release, a non-drag is reported to the parent's file list, while a drag only clears the
	 * flag. Always returns false.
	 */
	public boolean onTouchEvent(MotionEvent touchEvent){
		switch(touchEvent.getAction()){
		     case MotionEvent.ACTION_DOWN:
		      mOldTouchValue = touchEvent.getX();

		      break;
		     case MotionEvent.ACTION_UP:
		      if ( !mdragFlag )
		      	((TabController)this.getParent()).fileListView.doTouch(false);
		      else
		      	mdragFlag = false;
		      break;
		     case MotionEvent.ACTION_MOVE:
		      float currentX= touchEvent.getX();
		      int dragDis= (int)(currentX-mOldTouchValue);
		    	         
		      if(Math.abs(dragDis)>=DRAG_MIN_DISTANCE){
				mdragFlag = true;
			  }
		      break;
		     default:
		      break;
		}
	return false;
	}
	
}
