/*
 * Fragment that shows an account's transfer tasks in two tabbed lists and sends task commands to
 * the transport service. onViewCreated builds the title bar, tab cursor, upload panel and both
 * lists, then starts one load per tab. Each finished load swaps its cursor into that tab's
 * TransAdapter, and tab-0 loads also refresh taskStats, which decides which bulk items the title
 * bar menu offers. Row taps, popup items, menu entries and the remove-all dialog all become action
 * codes, which handleAction maps onto ITransportService calls. The current tab is read from
 * transingList.isShown() rather than from a stored index.
 */
package cn.sybedor.android.transport;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sybedor.android.camera.CameraActivity;
import cn.sybedor.android.filebrowser.activity.LocalFileBrowserActivity;
import cn.sybedor.android.filebrowser.activity.ActionType;
import cn.sybedor.android.fragment.BaseFragment;
import cn.sybedor.android.fragment.TabCallback;
import cn.sybedor.android.fragment.TabHost;
import cn.sybedor.android.provider.TransItem;
import cn.sybedor.android.provider.TransProvider;
import cn.sybedor.android.service.aidl.ITransportService;
import cn.sybedor.android.utils.NetworkUtils;
import cn.sybedor.android.utils.StorageUtils;
import cn.sybedor.android.logging.Logger;
import cn.sybedor.service.ServiceHolder;
import cn.sybedor.app.TransMenuItem;
import cn.sybedor.widget.ActionItem;
import cn.sybedor.widget.ActionItem2;
import cn.sybedor.widget.ActionMenuPopup;
import cn.sybedor.widget.CustomDialog;
import cn.sybedor.widget.DialogBuilder;
import cn.sybedor.widget.OnPopupItemClickListener;
import cn.sybedor.widget.PopupMenuItem;
import cn.sybedor.widget.TitleBar;
import cn.sybedor.widget.TitleBarStyle;
import cn.norvavio.livespace.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the account's transfer tasks in two lists. Tab 0 queries states 4000, 4001, 4002 and 4004,
 * and tab 1 queries state 4003. Each tab has its own loader whose id equals the tab index. Task
 * actions go through performOperation and are dispatched in handleAction.
 */
public class TransportFragment extends BaseFragment 
    implements LoaderManager.LoaderCallbacks,  
               View.OnClickListener, AbsListView.OnScrollListener,
               AdapterView.OnItemClickListener, TabCallback {

	private static final String TAG = "TransportActivity";

	/**
	 * Bundle keys that carry the content URI, sort order and selection from loadTabData into
	 * onCreateLoader; the two must use the same keys or the loader is built with nulls.
	 */
	private static final String LOAD_DATA_URI = "load_data_uri";
	private static final String LOAD_DATA_ORDER = "load_data_order";
	private static final String LOAD_DATA_SELECTION = "load_data_selection";
	/**
	 * Row cap that onCreateLoader applies to every loader through setLimit, so a tab never shows
	 * more than 1000 tasks however many match.
	 */
	private static final int LOAD_DEFAULT_LIMIT = 1000;

	/**
	 * Tab ids double as loader ids, so onLoadFinished can route a result by loader.getId();
	 * selectTab uses the same 0 and 1.
	 */
	private static final int TAB_TRANSING_LIST_ID = 0;
	private static final int TAB_TRANSED_LIST_ID = 1;

	/**
	 * Filter codes picked from the title bar menu; loadTabData turns each into an extra SQL
	 * clause, and FILE_FILTER_ALL matches no branch, so it adds nothing.
	 */
	private static final int FILE_FILTER_ALL = 3000;
	private static final int FILE_FILTER_PIC = 3001;
	private static final int FILE_FILTER_OTHER = 3002;
	private static final int FILE_FILTER_DIR = 3003;

	/**
	 * Dialog id that createDialog builds the remove-all confirmation for and prepareDialog
	 * retitles each time it is shown.
	 */
	private static final int DIALOG_REMOVE_ALL_TASK = 1234;

	// actions handed to the transport service
	private static final int ACT_RESUME = 1001;
	private static final int ACT_PAUSE = 1002;
	private static final int ACT_REMOVE = 1003;
	private static final int ACT_ONLYWIFI = 1004;
	private static final int ACT_RESUME_ALL = 1005;
	private static final int ACT_PAUSE_ALL = 1006;
	/**
	 * Package-visible, unlike the other action codes, so CancelAllClickListener can pass it to
	 * performOperation.
	 */
	static final int ACT_REMOVE_ALL = 1007;
	private static final int ACT_TOP = 1008;
	private static final int ACT_BOTTOM = 1009;
	private static final int ACT_RESUME_FAILED = 1010;

	// title bar and menu items
	private static final int MENU_SWITCH_TASKS = 3002;
	private static final int MENU_ADD = 3011;
	private static final int MENU_REMOVE_ALL = 3108;
	private static final int MENU_PAUSE_ALL = 3109;
	private static final int MENU_RESUME_ALL = 3110;
	private static final int MENU_FILTER_PIC = 3500;
	private static final int MENU_FILTER_FILE = 3501;
	private static final int MENU_FILTER_DIR = 3502;
	private static final int MENU_FILTER_ALL = 3503;
	private static final int MENU_RESUME_FAILED = 3504;
	
	private TransAdapter transingAdapter;
	private TransAdapter finishedAdapter;
	/**
	 * Counts computed from the last tab-0 load; null until that first load finishes, and the
	 * hasXxxTasks checks return false while it is null.
	 */
	private TaskStats taskStats;
	/**
	 * Created on first use in showItemMenu and reused afterwards, with its old items cleared
	 * before each show.
	 */
	private ActionMenuPopup popupMenu;
	
	private ImageView cursorImage;
	private TextView transingTab;
	private TextView finishedTab;
	/**
	 * Slide the tab cursor between its two positions; built in initAnimations from screenWidth, so
	 * initCursorWidth must run first.
	 */
	private Animation toTransingAnimation;
	private Animation toFinishedAnimation;

	/**
	 * Upload-type panel whose visibility onTabSelected toggles and whose state picks the opened or
	 * closed tab icon.
	 */
	private View uploadTypeView;
	private int screenWidth;
	
	private TabHost tabIconHost;
	/**
	 * Right-hand title bar item; selecting it reaches onActionSelected as MENU_SWITCH_TASKS, which
	 * finishes the host activity.
	 */
	private ActionItem2 actionItem = new ActionItem2(MENU_SWITCH_TASKS);
	/**
	 * Positive-button listener of the remove-all dialog; it goes through performOperation, like
	 * the menu actions.
	 */
	private DialogInterface.OnClickListener deleteConfirmListener = new CancelAllClickListener(this);
	
	/**
	 * Set when onTabSelected runs before tabIconHost or uploadTypeView exists. onResume then applies the icon and
	 * clears the flag.
	 */
	private boolean pendingIconUpdate = false;
    /**
     * Maps a popup item's id to the matching per-task action, taking the task id from the
     * TransItem that createTransMenuItem attached as the item's data.
     */
    private OnPopupItemClickListener popupItemListener = new OnPopupItemClickListener(){
		@Override
		public void onPopupItemClick(PopupMenuItem item) {
			
			int action = item.getId();
			TransItem trans = (TransItem) ((TransMenuItem) item).getData();
			switch(action){
			case NAV_POPUP_PAUSE:
				performOperation(ACT_PAUSE, new Object[]{trans.getId()});
				break;
			case NAV_POPUP_RESUME:
				performOperation(ACT_RESUME, new Object[]{trans.getId()});
				break;
			case NAV_POPUP_DELETE:
				performOperation(ACT_REMOVE, new Object[]{trans.getId()});
				break;
			case NAV_POPUP_SETTOP:
				performOperation(ACT_TOP, new Object[]{trans.getId()});
				break;
			case NAV_POPUP_SETBOTTOM:
				performOperation(ACT_BOTTOM, new Object[]{trans.getId()});
				break;
			}
			// Runs for every item, so the popup closes and drops its items even when the id
			// matches no case.
			popupMenu.clearItems();
			popupMenu.dismiss();
		}
	};
    
    /**
     * Null until initLists runs; getMenuItems, showRemoveAllDialog, prepareDialog and the task
     * helpers all read them, so none may run before onViewCreated.
     */
    private ListView transingList = null;
    private ListView finishedList = null;
	
	/**
	 * Inflates the custom two-tab title and adds it to the action bar container so it fills it in
	 * both directions.
	 */
	private void initActionBarView() {
    	FrameLayout vg = (FrameLayout) findView(R.id.gd_action_bar_custom_container);
    	View tabPager = LayoutInflater.from(getActivity()).inflate(R.layout.view_trans_title, null);
    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
    			FrameLayout.LayoutParams.MATCH_PARENT);
    	tabPager.setLayoutParams(params);
		vg.addView(tabPager);
    }
    
	/**
	 * The cursor is half the screen width minus the action bar height: on a 1080 px wide screen
	 * with a 144 px bar it is 540 - 144 = 396 px wide.
	 */
	private void initCursorWidth() {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		screenWidth = displayMetrics.widthPixels;
		
		cursorImage = (ImageView) findView(R.id.cursor);
		ViewGroup.LayoutParams params = cursorImage.getLayoutParams();
		
		int padding = getResources().getDimensionPixelSize(R.dimen.gd_action_bar_height);
		params.width = screenWidth / 2 - padding;
		cursorImage.setLayoutParams(params);
	}

	/**
	 * The slide distance uses the same formula as the cursor width, so in the 1080/144 example the
	 * cursor moves 396 px; setFillAfter keeps it at the end position after the 200 ms animation.
	 */
	private void initAnimations() {
		int lTrapod = screenWidth / 2;
		
		int padding = getResources().getDimensionPixelSize(R.dimen.gd_action_bar_height);
		int lScale = lTrapod - padding;
		toTransingAnimation = new TranslateAnimation(lScale, 0, 0, 0);
		toTransingAnimation.setDuration(200);
		toTransingAnimation.setFillAfter(true);
		toFinishedAnimation = new TranslateAnimation(0, lScale,0,0);
		toFinishedAnimation.setDuration(200);
		toFinishedAnimation.setFillAfter(true);
	}
	
	/**
	 * An action with no case leaves both resource ids at 0; the TransItem is stored as item data
	 * so popupItemListener can read its id.
	 */
	private TransMenuItem createTransMenuItem(TransItem info, int action) {
		int iconRes = 0, titleRes = 0;
		switch(action) {
		case NAV_POPUP_PAUSE:
			iconRes = R.drawable.pause;
			titleRes = R.string.pause;
			break;
		case NAV_POPUP_RESUME:
			iconRes = R.drawable.resume;
			titleRes = R.string.resume;
			break;
		case NAV_POPUP_DELETE:
			iconRes = R.drawable.icon_delete;
			titleRes = R.string.delete;
			break;
		case NAV_POPUP_SETTOP:
			iconRes = R.drawable.icon_top;
			titleRes = R.string.set_top;
			break;
		case NAV_POPUP_SETBOTTOM:
			iconRes = R.drawable.icon_bottom;
			titleRes = R.string.set_bottom;
			break;
		}
		
		TransMenuItem transItem = new TransMenuItem(getActivity(), iconRes, titleRes, action);
		transItem.setData(info);
		return transItem;
	}

	private static final int NAV_POPUP_PAUSE = 2000;
	private static final int NAV_POPUP_RESUME = 2001;
	private static final int NAV_POPUP_DELETE = 2002;
	private static final int NAV_POPUP_SETTOP = 2003;
	private static final int NAV_POPUP_SETBOTTOM = 2004;
	
	// running, or waiting with reason 5000
	private static boolean canPause(TransItem info) {
		int state = info.getState();
		if(state == TransItem.STATE_RUNNING){
			return true;
		}
		
		if(state == TransItem.STATE_WAITING
			&& info.getWait() == TransItem.WAIT_EXECUTOR){
			return true;
		}
		
		return false;
	}
	
	// paused, or waiting with reason 5004
	private static boolean canResume(TransItem info) {
		int state = info.getState();
		if(state == TransItem.STATE_PAUSED){
			return true;
		}
		
		if(state == TransItem.STATE_WAITING
				&& info.getWait() == TransItem.WAIT_WIFI){
			return true;
		}
		
		return false;
	}

	/**
	 * Marks tab 0 selected to match initLists, which shows the in-progress list and hides the
	 * finished one.
	 */
	private void initTabs() {
		transingTab = (TextView) findView(R.id.tv_transing);
		finishedTab = (TextView) findView(R.id.tv_finished);
		transingTab.setOnClickListener(this);
		finishedTab.setOnClickListener(this);
		
		selectTab(0);
	}
	
	private void initUploadMenu() {
        uploadTypeView = findView(R.id.upload_select_type);
        
        findView(R.id.popup_select_upload_files).setOnClickListener(this);
        findView(R.id.popup_select_upload_photo).setOnClickListener(this);
        findView(R.id.popup_select_upload_video).setOnClickListener(this);
        findView(R.id.popup_select_upload_take_photo).setOnClickListener(this);
	}

	/**
	 * Does nothing while serviceHolder is null. Tab 0 uses the in-progress state list and any
	 * other category uses the finished clause, and the filter clause is appended to either one.
	 * For example, tab 1 with FILE_FILTER_PIC gives "account='name' and state=4003 and
	 * file_type=3000 and category=2000001".
	 */
	private void loadTabData(int categroy, int filter) {
		if(serviceHolder == null){
			return;
		}
		
		// sqlEscapeString wraps the account in single quotes and doubles any quote inside it, so
		// the value can be concatenated into the WHERE clause.
		String acount = DatabaseUtils.sqlEscapeString(getAccount());
		String baseSelect = "account=" + acount + " and state in (4000,4001,4002,4004)";
		
		String overSelect = 
				"account=" + acount + " and state=4003 and file_type=3000"; 
		
		String filterSelect = "";
		if(filter == FILE_FILTER_PIC){
			filterSelect = " and category=2000001";
		} else if(filter == FILE_FILTER_OTHER){
			filterSelect = " and type=1000 and category<>2000001";
		} else if(filter == FILE_FILTER_DIR){
			filterSelect = " and type=1001";
		}
		
		String where;
		if(categroy == 0){
			where = baseSelect + filterSelect;
		}else{
			where = overSelect + filterSelect;
		}
		
		// Reusing the loader changes only its selection: the sort order and limit stay as they
		// were when the loader was first created here.
		Loader loader = getLoaderManager().getLoader(categroy);
		if(null != loader){
			if(loader instanceof TransLoader){
				((TransLoader)loader).setSelection(where);
				loader.forceLoad();
			}
		} else {
			Bundle args = new Bundle();
			args.putParcelable(LOAD_DATA_URI, TransProvider.getContentUri());
			// In-progress tasks sort by their level and finished tasks show the latest finish_time
			// first.
			args.putString(LOAD_DATA_ORDER, 
					categroy == TAB_TRANSING_LIST_ID ? 
							"level" : "finish_time DESC");
			args.putString(LOAD_DATA_SELECTION, where);
			// forceLoad starts the query at once instead of waiting for the loader to be started.
			getLoaderManager().initLoader(categroy, args, this).forceLoad();
		}
	}
	
	private void openUploadBrowser() {
		LocalFileBrowserActivity.start(getActivity(), ActionType.ACTION_UPLOAD.toString(), null, false, 0);
	}
	
	/**
	 * Opens the confirmation only when the visible list has rows; with both lists empty the menu
	 * item does nothing.
	 */
	private void showRemoveAllDialog() {
		if(transingList.isShown() && transingList.getCount() > 0){
			showDialog(DIALOG_REMOVE_ALL_TASK);
		} else if(finishedList.isShown() && finishedList.getCount() > 0){
			showDialog(DIALOG_REMOVE_ALL_TASK);
		}
	}
	
	/**
	 * Running plus waiting minus netWaiting: with 0 running, 3 waiting and 3 netWaiting the sum is
	 * 0, so Pause all is not offered.
	 */
	private boolean hasPausableTasks() {
		if(null == taskStats){
			return false;
		}
		return (taskStats.runningCount + taskStats.waitingCount - taskStats.netWaitingCount) > 0;
	}
	
	/**
	 * Paused plus netWaiting: a single task counted in netWaitingCount is enough to offer Resume
	 * all.
	 */
	private boolean hasResumableTasks() {
		if(null == taskStats){
			return false;
		}
		return (taskStats.pausedCount + taskStats.netWaitingCount) > 0;
	}
	
	private boolean hasFailedTasks() {
		if(null == taskStats){
			return false;
		}
		return taskStats.failedCount > 0;
	}
	
	/**
	 * Both adapters start with no cursor and are filled in onLoadFinished; the fragment serves as
	 * item-click and scroll listener for both lists, and each handler tells them apart.
	 */
	private void initLists() {
		transingAdapter = new TransAdapter(getActivity(), null, this);
		finishedAdapter = new TransAdapter(getActivity(), null, this);
		
		transingList = (ListView) findView(R.id.tab_transing_list);
		transingList.setAdapter(transingAdapter);
		transingList.setOnItemClickListener(this);
		transingList.setVisibility(View.VISIBLE);
		transingList.setOnScrollListener(this);
        
		finishedList = (ListView) findView(R.id.tab_trans_list);
		finishedList.setVisibility(View.GONE);
		finishedList.setAdapter(finishedAdapter);
		finishedList.setOnItemClickListener(this);
		finishedList.setOnScrollListener(this);
	}

	@Override
	public int getLayoutResId() {
		return R.layout.activity_transport;
	}
	
	@Override
	public TitleBarStyle getTitleStyle() {
		return TitleBarStyle.CustomView;
	}

	@Override
	public ActionItem getHomeAction() {
		return null;
	}

	public ActionItem getTitleRightItem() {
		return actionItem;
	}

	public ArrayList getTitleLeftItems() {
		return null;
	}

	public ArrayList getTitleRightItems() {
		return null;
	}
	
	/**
	 * Remove all always comes first and the four filters always come last. The bulk items appear
	 * only while the in-progress list is visible and not empty and taskStats allows them, so
	 * before the first tab-0 load none of them is listed.
	 */
	public ArrayList getMenuItems() {
		ArrayList items = new ArrayList();
		items.add(new ActionItem2(MENU_REMOVE_ALL));
		
		if(transingList.isShown() && transingList.getCount() > 0){
			if(hasResumableTasks()){
				items.add(new ActionItem2(MENU_RESUME_ALL));
			}
			if(hasPausableTasks()){
				items.add(new ActionItem2(MENU_PAUSE_ALL));
			}
			if(hasFailedTasks()){
				items.add(new ActionItem2(MENU_RESUME_FAILED));
			}
		}
		
		items.add(new ActionItem2(MENU_FILTER_ALL));
		items.add(new ActionItem2(MENU_FILTER_FILE));
		items.add(new ActionItem2(MENU_FILTER_DIR));
		items.add(new ActionItem2(MENU_FILTER_PIC));
		return items;
	}

	public ArrayList getBottomItems() {
		return null;
	}
	
	/**
	 * Restores the plain transport tab icon once the view is gone, replacing any opened or closed
	 * state.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		setTabIcon(R.drawable.tab_icon_trans);
	}

	/**
	 * The title and message given here are placeholders: prepareDialog replaces both before each
	 * show, based on the visible tab.
	 */
	@Override
	protected Dialog createDialog(int id) {
		Dialog dialog = null;
		switch(id){
		case DIALOG_REMOVE_ALL_TASK:
			dialog = new DialogBuilder(getActivity())
			.setTitle(R.string.message_title_delete)
			.setMessage(R.string.message_title_delete)
			.setPositiveButton(R.string.confirm, deleteConfirmListener)
			.setNegativeButton(R.string.cancel, null)
			.create();
			break;
		default:
			dialog = super.createDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	protected void prepareDialog(int id, Dialog dialog) {
		switch(id){
		case DIALOG_REMOVE_ALL_TASK:
			CustomDialog dlg = (CustomDialog) dialog;
			// Read at show time, so a dialog instance created on one tab still describes the tab
			// that is current when it reappears.
			if(transingList.isShown()){
				dlg.setTitle(getString(R.string.remove_all_task_doing));
				dlg.setMessage(getString(R.string.des_remove_all_runing_task));
			} else {
				dlg.setTitle(getString(R.string.remove_all_task_done));
				dlg.setMessage(getString(R.string.des_remove_all_finished_task));
			}
			break;
		}
		
		super.prepareDialog(id, dialog);
	}
	
	
	/**
	 * Requires the Bundle from loadTabData; projection and selection arguments are null, so the
	 * whole condition lives in the selection string.
	 */
	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		TransLoader loader = new TransLoader(getActivity(), 
				args.<Uri> getParcelable(LOAD_DATA_URI), null, 
				args.getString(LOAD_DATA_SELECTION),
				null,
				args.getString(LOAD_DATA_ORDER));
		int limit = LOAD_DEFAULT_LIMIT;
		loader.setLimit(limit);
		return loader;
	}

	/**
	 * The visible tab's menu items, which follow its last load, behind the title bar's "more" item.
	 */
	private void onLoadStart() {
		TitleBar titleBar = getTitleBar();
		// getMenuItems reads transingList, so this may only run after initLists.
		titleBar.setMenuItems(getMenuItems());
	}

	/**
	 * Any index other than 0 or 1 leaves both tabs' selected state unchanged.
	 */
	private void selectTab(int index) {
		if(index == 0){
			transingTab.setSelected(true);
			finishedTab.setSelected(false);
		} else if(index == 1){
			transingTab.setSelected(false);
			finishedTab.setSelected(true);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Without a TabHost activity, tabIconHost stays null and every icon update in setTabIcon
		// is skipped.
		if(activity instanceof TabHost){
			tabIconHost = (TabHost) activity;
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedState) {
		super.onViewCreated(view, savedState);
		
		// Order matters: initCursorWidth sets screenWidth for initAnimations, and initLists must
		// run before onLoadStart and the loads, since both use the lists and adapters. Both tabs
		// are loaded up front with no filter.
		initActionBarView();
		initCursorWidth();
		initTabs();
		initUploadMenu();
		initAnimations();
		initLists();
		
		onLoadStart();
		
		loadTabData(0, FILE_FILTER_ALL);
		loadTabData(1, FILE_FILTER_ALL);
		
		recordScreen("screen_transport");
	}

	public boolean w() {
		return false;
	}

	public boolean x() {
		return false;
	}

	public void y() {
	}

	public void a() {
	}

	@Override
	public void onClick(View view) {
		// The tab buttons swap list visibility, slide the cursor and rebuild the menu for the new
		// tab. Each upload button checks the network first and storage second, and opens its
		// screen only when both pass.
		switch(view.getId()){
		case R.id.tv_transing:
			selectTab(0);
			transingList.setVisibility(View.VISIBLE);
			finishedList.setVisibility(View.GONE);
			cursorImage.startAnimation(toTransingAnimation);
			transingList.requestFocus();
			onLoadStart();
			break;
		case R.id.tv_finished:
			selectTab(1);
			cursorImage.startAnimation(toFinishedAnimation);
			transingList.setVisibility(View.GONE);
			finishedList.setVisibility(View.VISIBLE);
			finishedList.requestFocus();
			onLoadStart();
			break;
		case R.id.tab_trans_list_upload:
			if(!NetworkUtils.isNetworkAvailable(getActivity())){
			    showNetworkUnavailable();
			} else if (!StorageUtils.isSdcardAvailable()) {
			    showStorageNotReady();
			} else {
				openUploadBrowser();
			}
			break;
			
		case R.id.popup_select_upload_files:
			if(!NetworkUtils.isNetworkAvailable(getActivity())){
			    showNetworkUnavailable();
			} else if (!StorageUtils.isSdcardAvailable()) {
			    showStorageNotReady();
			} else {
				Bundle args = new Bundle();
				// The file picker gets its select type inside an args Bundle, while the photo and
				// video pickers below receive it and an upload_path directly as Intent extras.
				args.putInt("select_type", 1002);
				LocalFileBrowserActivity.start(getActivity(), ActionType.ACTION_UPLOAD.toString(), args, false, 0);
			}
			break;
		case R.id.popup_select_upload_photo:
			if(!NetworkUtils.isNetworkAvailable(getActivity())){
			    showNetworkUnavailable();
			} else if (!StorageUtils.isSdcardAvailable()) {
			    showStorageNotReady();
			} else {
	        	Intent intent = new Intent(getActivity(), LocalFileBrowserActivity.class);
	        	intent.putExtra("upload_path", "/[Pictures]/[MobilePhoto]");
	        	intent.setAction(ActionType.ACTION_UPLOAD.toString());
	            intent.putExtra("select_type", 1000);
	            startActivity(intent);
			}
			break;
		case R.id.popup_select_upload_video:
			if(!NetworkUtils.isNetworkAvailable(getActivity())){
			    showNetworkUnavailable();
			} else if (!StorageUtils.isSdcardAvailable()) {
			    showStorageNotReady();
			} else {
	            Intent intent = new Intent(getActivity(), LocalFileBrowserActivity.class);
	            intent.setAction(ActionType.ACTION_UPLOAD.toString());
	            intent.putExtra("select_type", 1001);
	            intent.putExtra("upload_path", "/[Videos]");
	            startActivity(intent);
			}
			break;
		case R.id.popup_select_upload_take_photo:
			if(!NetworkUtils.isNetworkAvailable(getActivity())){
			    showNetworkUnavailable();
			} else if (!StorageUtils.isSdcardAvailable()) {
			    showStorageNotReady();
			} else {
				Intent intent = new Intent(getActivity(), CameraActivity.class);
				startActivity(intent);
			}
			break;
		}
	}
	
    /**
     * The visible tab picks the states to cancel: failed, waiting, paused and running for the
     * in-progress tab, only success for the finished tab. Any exception is logged and swallowed.
     */
    private void cancelAllTasks(ServiceHolder holder) {
        try {
        	String acount = getAccount();
        	ITransportService service = holder.getTransportService();
        	if(transingList.isShown()){
	        	service.bulkCancel(acount, null, -1, 
	        			new int[] {TransItem.STATE_FAIL, TransItem.STATE_WAITING, TransItem.STATE_PAUSED, TransItem.STATE_RUNNING});
        	} else {
	        	service.bulkCancel(acount, null, -1, new int[] {TransItem.STATE_SUCCESS});
        	}
        } catch (Exception e) {
        	Logger.d(TAG, "removeALl Task", e);
        }
    }
	
	/**
	 * The single-task helpers catch only RemoteException, so any other exception from the service
	 * call reaches the caller.
	 */
	private void cancelTask(ServiceHolder holder, int id) {
        try {
        	holder.getTransportService().cancel(id);
        } catch (RemoteException e) {
            Logger.printStack(TAG, e);
        }
    }

    private void resumeTask(ServiceHolder holder, int id) {
        try {
        	holder.getTransportService().resumeIgnoreNet(id);
        } catch (RemoteException e) {
            Logger.printStack(TAG, e);
        }
    }
    
    /**
     * Covers waiting, paused and failed tasks through the IgnoreNet variant, like resumeTask.
     */
    private void resumeAllTasks(ServiceHolder holder) {
        try {
        	String acount = getAccount();
        	holder.getTransportService().bulkResumeIgnoreNet(acount, null, -1, 
        			new int[]{TransItem.STATE_WAITING, TransItem.STATE_PAUSED, TransItem.STATE_FAIL});
        } catch (Exception e) {
        	Logger.warn(TAG, "pauseAllTask", e);
        }
    }
	
	private void pauseTask(ServiceHolder holder, int id) {
        try {
        	holder.getTransportService().pause(id);
        } catch (RemoteException e) {
            Logger.printStack(TAG, e);
        }
    }
	
    /**
     * Pauses only waiting and running tasks; paused and failed ones are left as they are.
     */
    private void pauseAllTasks(ServiceHolder holder) {
        try {
        	String acount = getAccount();
        	holder.getTransportService().bulkPause(acount, null, -1, 
        			new int[]{TransItem.STATE_WAITING, TransItem.STATE_RUNNING});
        } catch (Exception e) {
        	Logger.warn(TAG, "pauseAllTask", e);
        }
    }

    private void resumeFailedTasks(ServiceHolder holder) {
        try {
        	String acount = getAccount();
        	holder.getTransportService().bulkResumeIgnoreNet(acount, null, -1, 
        			new int[] {TransItem.STATE_FAIL});
        } catch (Exception e) {
        	Logger.warn(TAG, "resumeFailedTask", e);
        }
    }
    
	private void setTaskOnlyWifi(ServiceHolder holder, int id, boolean onlyWifi) {
        try {
        	holder.getTransportService().setItemOnlyWifi(id, onlyWifi);
        } catch (RemoteException e) {
            Logger.printStack(TAG, e);
        }
    }
	
	private void setTaskTop(ServiceHolder holder, int id) {
        try {
        	holder.getTransportService().setTop(id);
        } catch (RemoteException e) {
            Logger.printStack(TAG, e);
        }
    }

	private void setTaskBottom(ServiceHolder holder, int id) {
        try {
        	holder.getTransportService().setBottom(id);
        } catch (RemoteException e) {
            Logger.printStack(TAG, e);
        }
    }
    
	@Override
	protected void handleAction(int actionType, ServiceHolder holder, Object[] args) {
        switch (actionType) {
        case ACT_REMOVE_ALL:
        	cancelAllTasks(holder);
        	break;
        case ACT_REMOVE:
            cancelTask(holder, (Integer) args[0]);
            break;
        case ACT_RESUME:
            resumeTask(holder, (Integer) args[0]);
            break;
        case ACT_RESUME_ALL:
        	resumeAllTasks(holder);
        	break;
        case ACT_RESUME_FAILED:
            resumeFailedTasks(holder);
        	break;	
        case ACT_PAUSE:
            pauseTask(holder, (Integer) args[0]);
            break;
        case ACT_PAUSE_ALL:
        	pauseAllTasks(holder);
        	break;
        case ACT_ONLYWIFI:
            setTaskOnlyWifi(holder, (Integer) args[0], (Boolean) args[1]);
            break;
        case ACT_TOP:
        	setTaskTop(holder, (Integer) args[0]);
        	break;
        case ACT_BOTTOM:
        	setTaskBottom(holder, (Integer) args[0]);
        	break;
        }
    }
	
	@Override
	public  void onLoaderReset(Loader loader) {
	}
	
	/**
	 * Untyped LoaderCallbacks entry point; it casts the result to Cursor and hands it to the typed
	 * overload.
	 */
	@Override
    public void onLoadFinished(Loader loader, Object data) {
		onLoadFinished(loader, (Cursor) data);
	}
	
    /**
     * Routes by loader.getId() against the tab ids that loadTabData uses as loader ids. Only tab 0
     * loads recompute taskStats, so the menu checks reflect that tab alone.
     */
    public void onLoadFinished(Loader loader, Cursor data) {
        switch (loader.getId()) {
        case TAB_TRANSING_LIST_ID:
            // changeCursor hands the new cursor to the adapter in place of the previous one.
            transingAdapter.changeCursor(data);
            if (loader instanceof TransLoader) {
                taskStats = (TaskStats) ((TransLoader) loader).computeStats(data);
            }
            // Rebuilds the title bar menu so the bulk items follow the fresh counts.
            onLoadStart();
            
            break;
        case TAB_TRANSED_LIST_ID:
            finishedAdapter.changeCursor(data);
            break;
        }
    }
   
    /**
     * A null or missing file only shows a toast. FLAG_ACTIVITY_NEW_TASK lets the view intent start
     * from any Context, and when no app handles the type a toast names the file.
     */
    protected void openFile(File file, Context context) {
        if (null != file && file.exists()) {
            String mType = getMimeType(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file), mType);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                String errorMessage = getString(
                        R.string.no_application_can_open_this_file,
                        new Object[]{file.getName()});
                Logger.e("TransportActivity", "open file failed", e);
                showToast(errorMessage);
            }
        } else {
            showToast(getString(R.string.file_not_exists));
        }
    }

    private String getMimeType(File file) {
        String name = file.getName();
        String mType = "*/*";
        String ext = StorageUtils.getExtension(name);
        if (!TextUtils.isEmpty(ext)) {
            MimeTypeMap mtm = MimeTypeMap.getSingleton();
            mType = mtm.getMimeTypeFromExtension(ext);
            if (TextUtils.isEmpty(mType)) {
                mType = "*/*";
            }
        }
        return mType;
    }

	public void setTabIcon(int res) {
		if(null != tabIconHost){
			tabIconHost.updateTabIcon("transport", getResources().getDrawable(res));
		}
	}

	public boolean d(boolean openLeft) {
		return false;
	}

	/**
	 * When containTitle is true the upload panel is toggled, and the tab icon then shows whether
	 * it is visible. If host or panel is not ready yet, the update waits for onResume via
	 * pendingIconUpdate.
	 */
	@Override
	public void onTabSelected(boolean containTitle) {
		super.onTabSelected(containTitle);
		
		if(null != tabIconHost && null != uploadTypeView){
			if(containTitle){
				// isShown is also false when an ancestor is hidden, so the toggle follows what is
				// on screen, while the icon below reads the panel's own visibility.
				uploadTypeView.setVisibility(uploadTypeView.isShown() ? 
						View.GONE : View.VISIBLE);
			}
			int icon = uploadTypeView.getVisibility() == View.VISIBLE ? R.drawable.tab_icon_trans_opened 
					: R.drawable.tab_icon_trans_closed;
			tabIconHost.updateTabIcon("transport", getResources().getDrawable(icon));
		} else {
			pendingIconUpdate = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Applies the icon that onTabSelected deferred, then clears the flag so it is applied only
		// once.
		if(pendingIconUpdate){
			int icon = uploadTypeView.isShown() ? R.drawable.tab_icon_trans_opened 
					: R.drawable.tab_icon_trans_closed;
			setTabIcon(icon);
			pendingIconUpdate = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Resets to the plain transport icon whenever the fragment stops being active.
		setTabIcon(R.drawable.tab_icon_trans);
	}

	/**
	 * Fling and touch scroll mark the adapter busy, and idle clears the flag; the adapter is
	 * chosen by which list is visible, not by the view passed in.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		boolean flagBusy = false;
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            	flagBusy = true;
            	break;
        }
        
        TransAdapter adapter = transingList.isShown() ? transingAdapter : finishedAdapter;
        adapter.setBusy(flagBusy);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		// The item at a position is the adapter's cursor, moved to that row; anything else, or an
		// empty cursor, is ignored.
		Object obj = parent.getItemAtPosition(position);
		if(null == obj || !(obj instanceof Cursor)){
			return;
		}
		
		Cursor cursor = (Cursor) obj;
		if(cursor.getCount() <= 0){
			return;
		}
		
		if(parent == transingList){
			TransItem info = new TransItem(cursor);
			// Paused or failed tasks resume and running tasks pause. A task waiting for Wi-Fi has
			// its only-Wi-Fi flag cleared instead, any other waiting task pauses, and other states
			// do nothing.
			switch(info.getInt("state")){
        	case TransItem.STATE_PAUSED:
        	case TransItem.STATE_FAIL:
        		performOperation(ACT_RESUME, new Object[]{info.getId()});
        		break;
			case TransItem.STATE_RUNNING:
        		performOperation(ACT_PAUSE, new Object[]{info.getId()});
				break;
        	case TransItem.STATE_WAITING:
        		if(info.getWait() == TransItem.WAIT_WIFI){
        			performOperation(ACT_ONLYWIFI, new Object[]{info.getId(), false});
        		} else {
        			performOperation(ACT_PAUSE, new Object[]{info.getId()});
        		}
        		break;
        	}
		} else {
			if (!StorageUtils.isSdcardAvailable()) {
			    Toast.makeText(getActivity(), R.string.sdcard_invalid, Toast.LENGTH_SHORT).show();
			} else {
				TransItem info = new TransItem(cursor);
				// Uploads open getLocal() as it is, and downloads append the name: local
				// "/sdcard/dl" with name "a.txt" gives "/sdcard/dl/a.txt".
				String path = info.getLocal() + ((info.isUpload()) ? "" : "/" + info.getName());
				openFile(new File(path), getActivity());
			}
		}
	}

	/**
	 * Casts the object to TransItem; anything else throws ClassCastException before showItemMenu
	 * runs.
	 */
	public void onItemMenuClick(View anchor, Object object) {
		showItemMenu(anchor, (TransItem) object);
	}

	@Override
	public void onActionSelected(ActionItem menu) {
		switch(menu.getId()){
		case MENU_SWITCH_TASKS:
			getActivity().finish();
			break;
		case MENU_PAUSE_ALL:
			performOperation(ACT_PAUSE_ALL);
			break;
		case MENU_RESUME_ALL:
			performOperation(ACT_RESUME_ALL);
			break;
		case MENU_FILTER_ALL:
			// Filters apply only to the visible tab's loader, so the other tab keeps whatever
			// filter it last had.
			loadTabData(transingList.isShown() ? 0 : 1, FILE_FILTER_ALL);
			break;
		case MENU_FILTER_FILE:
			loadTabData(transingList.isShown() ? 0 : 1, FILE_FILTER_OTHER);
			break;
		case MENU_FILTER_DIR:
			loadTabData(transingList.isShown() ? 0 : 1, FILE_FILTER_DIR);
			break;
		case MENU_FILTER_PIC:
			loadTabData(transingList.isShown() ? 0 : 1, FILE_FILTER_PIC);
			break;
		case MENU_REMOVE_ALL:
			showRemoveAllDialog();
			break;
		case MENU_RESUME_FAILED:
			performOperation(ACT_RESUME_FAILED);
			break;
		case MENU_ADD:
			openUploadBrowser();
			break;
		}
	}
	
	public void showItemMenu(View view, TransItem info) {
		// A hidden or null anchor, or a null task, shows nothing.
		if(null == view || !view.isShown() || info == null){
			return;
		}
		
		if(null == popupMenu){
			popupMenu = new ActionMenuPopup(getActivity());
		} else {
			popupMenu.clearItems();
			popupMenu.dismiss();
		}
		
		// Resume takes precedence over Pause, so at most one of them is added. For example, a
		// paused task on the in-progress tab gets Resume, Delete, Set top and Set bottom.
		if(canResume(info)){
			popupMenu.addItem(createTransMenuItem(info, NAV_POPUP_RESUME));
		} else if(canPause(info)){
			popupMenu.addItem(createTransMenuItem(info, NAV_POPUP_PAUSE));
		}

		popupMenu.addItem(createTransMenuItem(info, NAV_POPUP_DELETE));

		// Set top and Set bottom are offered only on the in-progress tab.
		if(transingList.isShown()){
			popupMenu.addItem(createTransMenuItem(info, NAV_POPUP_SETTOP));
			popupMenu.addItem(createTransMenuItem(info, NAV_POPUP_SETBOTTOM));
		}
		
		popupMenu.setItemClickListener(popupItemListener);
		popupMenu.showAt(view);
	}
}
