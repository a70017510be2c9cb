/*
 * Shows a picker over the account's remote folders and lets the user confirm a destination folder
 * for copy, move, upload or share. Folder listings come from a cursor loader whose arguments carry
 * a FileRequest URI; folder clicks and the back action both go through navigateTo, which restarts
 * that loader and re-evaluates the confirm button. Work that needs the bound services goes through
 * performOperation, which comes back into handleAction with an op code. onCreate must set
 * operation before initViews, because initViews and navigateTo read it. The sync receiver is
 * registered in initViews and unregistered in onDestroy only if that registration happened.
 */
package cn.sybedor.android.filebrowser.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.sybedor.android.BaseActivity;
import cn.sybedor.android.fragment.ListCallbacks;
import cn.sybedor.android.fragment.NavigationCallbacks;
import cn.sybedor.android.filebrowser.SelectionMode;
import cn.sybedor.android.filebrowser.SelectionHolder;
import cn.sybedor.android.filebrowser.FileListCursor;
import cn.sybedor.android.filebrowser.SpecialFolders;
import cn.sybedor.android.filebrowser.adapter.ListFileAdapter;
import cn.sybedor.android.home.LoginActivity;
import cn.sybedor.android.logging.Logger;
import cn.sybedor.android.widget.MessageToast;
import cn.sybedor.android.provider.FileProvider;
import cn.sybedor.android.provider.FileRequest;
import cn.sybedor.android.provider.KssFile;
import cn.sybedor.android.provider.NotifyMode;
import cn.sybedor.android.provider.TransItem;
import cn.sybedor.android.service.aidl.IAccountService;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.Result;
import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.service.ServiceHolder;
import cn.sybedor.widget.ActionItem;
import cn.sybedor.widget.ActionItem2;
import cn.sybedor.widget.DialogBuilder;
import cn.sybedor.widget.TitleBarStyle;
import cn.norvavio.livespace.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.util.LangUtils;

/**
 * Serves as its own loader, list click and scroll callback, and supplies the ListCallbacks and
 * NavigationCallbacks hooks that ListFileAdapter and the base activity query.
 */
public class FileBrowserDialogActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, ListCallbacks<KssFile>,
		NavigationCallbacks {

	private static final String TAG = "FileBrowserDialogActivity";

	/**
	 * Bundle keys that carry loader arguments from navigateTo and loadFiles into onCreateLoader;
	 * nothing here puts KEY_LOAD_SELECTION, so the selection read there is null.
	 */
	private static final String KEY_LOAD_URI = "load_data_uri";
	private static final String KEY_LOAD_ORDER = "load_data_order";
	private static final String KEY_LOAD_SELECTION = "load_data_selection";

	/**
	 * Sort order handed to FileListCursor: rows are grouped by the type column first, then ordered
	 * by name under localized collation.
	 */
	private static final String DEFAULT_ORDER = "type,name COLLATE LOCALIZED";

	/**
	 * Op codes passed to performOperation and dispatched in handleAction.
	 */
	static final int OP_REQUEST_LOGIN = 1000;
	static final int OP_INIT_VIEW = 1001;
	static final int OP_UPLOAD_FILES = 1002;
	static final int OP_CREATE_FOLDER = 1003;

	/**
	 * What Handler messages carry: MSG_ON_CREATE_FOLDER_FAIL holds the folder name in obj and 1 in
	 * arg1; the others carry no data.
	 */
	private static final int MSG_ON_CREATE_FOLDER_FAIL = 1;
	private static final int MSG_NOTIFY_STATE_LOADING = 3;
	private static final int MSG_NOTIFY_STATE_LOADED = 4;
	private static final int MSG_SHOW_KEYBOARD = 6;

	ListFileAdapter adapter;
	/**
	 * Folder being shown; it starts at the root and only navigateTo changes it, and onBackPressed
	 * and canPasteHere read it.
	 */
	String currentPath = "/";
	/**
	 * One of "copy", "move", "upload" or "send", chosen in onCreate from the intent action.
	 */
	String operation;
	private Button confirmButton;
	/**
	 * Set only once initViews has registered syncReceiver, so onDestroy doesn't unregister a
	 * receiver that was never registered, as after an early finish in onCreate.
	 */
	private boolean receiverRegistered;

	private static final int LOADER_ID = 0;

	private static final int DIALOG_CREATE_FOLDER = 1;

	private static final int MENU_ID_CREATE_FOLDER = 3111;
	private static final int MENU_ID_NAVIGATION = 3003;

	View emptyView;
	private ListView fileListView;

    private ActionItem navigationAction = new ActionItem2(MENU_ID_NAVIGATION);

	Handler handler = new DialogMessageHandler(this);

	@Override
	public TitleBarStyle getTitleBarStyle() {
		return TitleBarStyle.Back;
	}
	
	@Override
	public boolean isEnabledAt(int position) {
		return true;
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.file_browser_dialog_content_view;
	}
	
	/**
	 * Returns true for every item, including ids not matched here.
	 */
	@Override
	public boolean onActionItemClick(ActionItem item, int position) {
		switch (item.getId()) {
		case MENU_ID_NAVIGATION:
			onBackPressed();
			break;
		case MENU_ID_CREATE_FOLDER:
			showDialog(DIALOG_CREATE_FOLDER);
			break;
		}		
		return true;
	}

	/**
	 * Records the path first because canPasteHere compares against currentPath. It then uses
	 * restartLoader rather than initLoader so that the existing loader is replaced and the new
	 * folder's URI takes effect.
	 */
	private void navigateTo(String path) {
		currentPath = path;

		String nickname = FileUtils.getName(path);

        Uri uri = FileRequest.buildUriWithExt(path, 1, 1,
                null, -1, null, NotifyMode.AUTO, true);
		LoaderManager loader = getSupportLoaderManager();
		Bundle args = new Bundle();
		args.putParcelable(KEY_LOAD_URI, uri);
		args.putString(KEY_LOAD_ORDER, DEFAULT_ORDER);
		loader.restartLoader(LOADER_ID, args, this);

		final String text;
		// When FileUtils.getName yields nothing for the path, the app's own title is used instead
		// of a folder display name.
		if (TextUtils.isEmpty(nickname)) {
			text = getString(R.string.livespace);
		} else {
			text = SpecialFolders.getDisplayName(path);
		}
		setTitle(text);
		// Only copy and move depend on the target folder, so only they re-check whether pasting is
		// allowed after each move.
		if (operation.equals("copy") || operation.equals("move")) {
			confirmButton.setEnabled(canPasteHere());
		}
	}

    /**
     * Collects local file paths from the EXTRA_STREAM of an ACTION_SEND or ACTION_SEND_MULTIPLE
     * intent. Content URIs are resolved through their "_data" column, file URIs give their path
     * directly, and other schemes are skipped. Any path inside this app's own data directory is
     * dropped. Any other action yields an empty list.
     */
    final ArrayList getSharedPaths() {
        ArrayList<String> sharedPaths = new ArrayList();
        Intent inboundIntent = getIntent();
        String action = inboundIntent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            Bundle extras = inboundIntent.getExtras();
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
                String scheme = uri.getScheme();
                if (scheme.equals("content")) {
                    String dataPath = queryDataPath(uri);
                    if (dataPath != null && !isInPrivateDataDir(dataPath)) {
                        sharedPaths.add(dataPath);
                    }
                } else if (scheme.equals("file")) {
                    String filePath = uri.getPath();
                    if (!isInPrivateDataDir(filePath)) {
                        sharedPaths.add(filePath);
                    }
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            Bundle bundle = inboundIntent.getExtras();
            if (bundle.containsKey(Intent.EXTRA_STREAM)) {
                Iterator ite = bundle.getParcelableArrayList(Intent.EXTRA_STREAM).iterator();
                while (ite.hasNext()){
                    Uri uri = (Uri)ite.next();
                    String str = uri.getScheme();
                    if (str.equals("content")) {
                        String dataPath = queryDataPath(uri);
                        if (dataPath != null && !isInPrivateDataDir(dataPath)) {
                            sharedPaths.add(dataPath);
                        }
                    } else if (str.equals("file")) {
                        String filePath = uri.getPath();
                        if (!isInPrivateDataDir(filePath)) {
                            sharedPaths.add(filePath);
                        }
                    }
                }
            }
        }
        return sharedPaths;
    }

    /**
     * The file path a content Uri's provider gives in its "_data" column, or null when the query
     * gives no cursor, no such column or no row.
     */
    private String queryDataPath(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int column = cursor.getColumnIndex("_data");
            return column >= 0 && cursor.moveToFirst() ? cursor.getString(column) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Canonical forms resolve ".." and symbolic links before comparing. For example, with a data
     * directory of /data/data/app, the path /data/data/app/../app/db becomes /data/data/app/db and
     * matches. Appending the separator keeps a sibling such as /data/data/app2 from matching. A
     * path that can't be resolved counts as private and so is excluded; null counts as not
     * private.
     */
    private boolean isInPrivateDataDir(String path) {
        if (path == null) {
            return false;
        }
        try {
            String canonical = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return canonical.equals(dataDir)
                    || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    // Pasting is refused into a selected item's own parent or into a selected folder or its subfolders.
    private boolean canPasteHere()
    {
        // With nothing selected, pasting is never allowed.
        if(SelectionHolder.getInstance().hasSelection())
        {
            ArrayList selectedPaths = SelectionHolder.getInstance().getSelectedItems();
            Iterator ite = selectedPaths.iterator();
            while(ite.hasNext())
            {
                String selectedPath = (String)ite.next();
                String originalPath = new File(selectedPath).getParent();
                // Example: with /a/b selected and /a shown, the target is the item's own parent,
                // so pasting is refused.
                if(LangUtils.equals(originalPath, currentPath))
                {
                    return false;
                }
                // Paths that don't share the selected path as a prefix can't be inside it, so the
                // item needs no further check.
                if(TextUtils.isEmpty(currentPath) || !currentPath.startsWith(selectedPath))
                {
                    continue;
                }
                // Example: with /a/b selected and /a/b/c shown, the remainder is "/c", which marks
                // a subfolder, so pasting is refused. With /a/bc shown, the remainder "c" has no
                // leading slash, so it is only a sibling with a shared prefix and is allowed.
                String parPath = currentPath.substring(selectedPath.length());
                if(LangUtils.equals(currentPath, selectedPath) || parPath.length() > 1 && parPath.startsWith("/"))
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

	/**
	 * param layouts: for OP_UPLOAD_FILES, the target folder and then the array of local paths; for
	 * OP_CREATE_FOLDER, the parent path and then the new name. Other op codes are ignored.
	 */
	@Override
	protected void handleAction(int op, ServiceHolder holder,
			Object[] param) {
		switch (op) {
		case OP_INIT_VIEW:
			initAdapter(holder);
			break;
		case OP_REQUEST_LOGIN:
			checkLogin(holder);
			break;
		case OP_UPLOAD_FILES:
			uploadFiles(holder, (String) param[0], (String[]) param[1]);
			break;
		case OP_CREATE_FOLDER:
			createFolder(holder, (String) param[0], (String) param[1]);
			break;
		}
	}

	/**
	 * When the current account is not logged in, starts LoginActivity with request code 1;
	 * onActivityResult then either loads the list or closes this activity. Service errors are only
	 * logged.
	 */
	private void checkLogin(ServiceHolder holder) {
		IAccountService accountService;
		try {
			accountService = holder.getAccountService();
			final String accountInfo = accountService.getCurrentAccount();
			if (!accountService.isLogined(accountInfo, false)) {
				Intent login = new Intent(this, LoginActivity.class);
				login.setAction("send_file_login");
				startActivityForResult(login, 1);
			}
		} catch (Exception e) {
			Logger.logException(TAG, e);
		}
	}

	@Override
	protected void onDestroy() {
		if (receiverRegistered) {
			unregisterReceiver(syncReceiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, for any request code, closes the picker.
		if (resultCode != RESULT_OK) {
			finish();
		} else {
			switch (requestCode) {
			case 1: // login result
				loadFiles();
				break;
			}
		}
	}

	/**
	 * Builds the full path by joining with a slash, so a parent /docs and name "new" give
	 * /docs/new. Failure is reported both for a null or error Result from mkdirs and for an
	 * exception raised while calling it. Nothing is posted on success.
	 */
	private void createFolder(ServiceHolder holder, String parentPath,
			final String name) {
		final String fullPath = parentPath + "/" + name;
		try {
			String accountInfo = holder.getAccount();
			// done() is invoked by the remote service on a binder thread, so the failure is posted
			// to handler instead of touching views directly.
			ICallback.Stub callback = new ICallback.Stub() {
				@Override
				public void done(Result result) {
					if (result == null || result.getError() != null) {
						Message m = handler.obtainMessage(
								MSG_ON_CREATE_FOLDER_FAIL, name);
						m.arg1 = 1;
						m.sendToTarget();
					}
				}
			};
			holder.getFileOperService().mkdirs(accountInfo, fullPath, callback);
		} catch (Exception e) {
			Logger.e(TAG, "create new folder failed", e);
			Message m = handler.obtainMessage(MSG_ON_CREATE_FOLDER_FAIL, name);
			m.arg1 = 1;
			m.sendToTarget();
		}
	}

	/**
	 * Queues the files as a background transfer into targetPath, then shows a one-second
	 * confirmation toast. On failure, only a log entry is written and no toast appears.
	 */
	private void uploadFiles(ServiceHolder holder, String targetPath,
			String[] files) {
		try {
			String accountInfo = holder.getAccount();
			holder.getTransportService().upload(accountInfo, files, targetPath,
					TransItem.CAT_BACKGROUND, null);
			new MessageToast(this, R.string.message_add_task_success)
					.setDuration(1000).show();
		} catch (Exception e) {
			Logger.e(TAG, "add file upload operation failed", e);
		}
	}

	@Override
	public void bindFile(View view, KssFile file) {
	}

	@Override
	public boolean isHiddenPath(String path) {
		return false;
	}

	/**
	 * Items are cursors positioned on the clicked row. Only rows whose type is 0 open; file rows
	 * do nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object item = parent.getItemAtPosition(position);
		if (item != null && item instanceof Cursor) {
			Cursor c = (Cursor) item;
			if (c.getCount() > 0) {
				final KssFile r = new KssFile(c);
				// type 0 is a folder
				if (r.getInt("type") == 0) {
					navigateTo(r.getPath());
				}
			}
		}

	}

	/**
	 * Attaches the adapter and its empty view before any data exists. The root listing loads here
	 * only when the account is already logged in; otherwise the list stays empty until a
	 * successful login result calls loadFiles.
	 */
	private void initAdapter(ServiceHolder holder) {
		try {
			IAccountService accountService = holder.getAccountService();
			final String accountInfo = accountService.getCurrentAccount();
			adapter = new ListFileAdapter(this, this, accountInfo, this, null, true);
			fileListView.setAdapter(adapter);
			fileListView.setEmptyView(emptyView);
			final boolean isLogined = accountService.isLogined(accountInfo, false);
			if (isLogined) {
				loadFiles();
			}
		} catch (Exception e) {
			Logger.logException(TAG, e);
		}
	}

	/**
	 * Always asks for the root listing and leaves currentPath unchanged. Because initLoader reuses
	 * an existing loader with the same id, a second call does not reload.
	 */
	private void loadFiles() {
        final Uri uri = FileRequest.buildUriWithExt("/", 1, 1,
                null, -1, null, NotifyMode.AUTO, true);

		Bundle args = new Bundle();
		args.putParcelable(KEY_LOAD_URI, uri);
		args.putString(KEY_LOAD_ORDER, DEFAULT_ORDER);
		getSupportLoaderManager().initLoader(0, args, this);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.setCursor((Cursor) null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Extra info is taken from the loader only when it is a FileListCursor and is applied
		// before the cursor, so the adapter has both when it redraws.
		if (loader instanceof FileListCursor) {
			adapter.setExtraInfo(((FileListCursor) loader).getExtraInfo());
		}
		adapter.setCursor(data);
		// Dropping any pending copy first leaves at most one queued loaded notice.
		handler.removeMessages(MSG_NOTIFY_STATE_LOADED);
		handler.sendEmptyMessage(MSG_NOTIFY_STATE_LOADED);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Posts the loading state each time a loader is created, including on every restartLoader
		// from navigateTo.
		handler.removeMessages(MSG_NOTIFY_STATE_LOADING);
		handler.sendEmptyMessage(MSG_NOTIFY_STATE_LOADING);

		Uri uri = args.getParcelable(KEY_LOAD_URI);
		String order = args.getString(KEY_LOAD_ORDER);
		String selection = args.getString(KEY_LOAD_SELECTION);
		return new FileListCursor(this, uri, null, selection, null, order);
	}

	/**
	 * File.getParent returns null for "/", so back at the root closes the activity. From /docs, it
	 * moves to "/".
	 */
	@Override
	public void onBackPressed() {
		File fi = new File(currentPath);
		String parentPath = fi.getParent();
		if (TextUtils.isEmpty(parentPath)) {
			finish();
		} else {
			navigateTo(parentPath);
		}
	}

	/** Loads the current folder again. */
	void refreshList() {
		navigateTo(currentPath);
	}

	/**
	 * The confirm button reads "paste" for copy and move, "choose" when the intent asks for an
	 * upload destination, and "upload" otherwise. Create-folder is offered for every operation
	 * except send. OP_INIT_VIEW is requested last so the list view and empty view are already
	 * looked up when initAdapter runs.
	 */
	private void initViews() {
		emptyView = findViewById(android.R.id.empty);
		fileListView = (ListView) findViewById(R.id.file_path_list);

        setTitle(R.string.livespace);

		confirmButton = (Button) findViewById(R.id.button_confirm);
		boolean isSelectUploadDestination = getIntent().getBooleanExtra(
				"is_select_upload_destination", false);
		if (operation.equals("copy") || operation.equals("move")) {
			confirmButton.setText(R.string.paste);
			confirmButton.setEnabled(canPasteHere());
		} else if (isSelectUploadDestination) {
			confirmButton.setText(R.string.choose_dir);
		} else {
			confirmButton.setText(R.string.upload);
		}
		if (!operation.equals("send")) {
            addActionItem(new ActionItem2(MENU_ID_CREATE_FOLDER));
		}
        setNavigationAction(navigationAction);
		IntentFilter filter = FileProvider.getSyncBroadcastFilter(this);
		registerReceiver(syncReceiver, filter);
		receiverRegistered = true;
		performOperation(OP_INIT_VIEW);
	}

	private void bindListeners() {
		findViewById(R.id.button_cancel).setOnClickListener(
				new DialogCloseListener(this));
		confirmButton.setOnClickListener(new DialogConfirmListener(this));
		fileListView.setOnItemClickListener(this);
		fileListView.setOnScrollListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		final String action = intent.getAction();
		// A null action means there is no operation to perform, and returning here skips
		// initViews, so the receiver is never registered.
		if (action == null) {
			finish();
			return;
		}
		if (action.equals("copy")) {
			operation = "copy";
		} else if (action.equals("move")) {
			operation = "move";
		} else if (action.equals("upload")) {
			operation = "upload";
		} else {
			// Any other action, including the standard share actions, is treated as send, and only
			// that path checks login first.
			operation = "send";
			performOperation(OP_REQUEST_LOGIN);
		}

		initViews();
		bindListeners();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_CREATE_FOLDER:
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.create_new_folder_layout,
					null);
            dialog = new DialogBuilder(this).setTitle(R.string.create_new_folder).setView(layout).setPositiveButton(R.string.confirm, new DialogNewFolderListener(this, layout)).setNegativeButton(R.string.cancel, null).create();
            break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;

	}

	/**
	 * Pre-fills the default folder name fully selected so typing replaces it. Raising the keyboard
	 * is delayed 200 ms through the handler, and an earlier pending request is removed so only one
	 * fires.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_CREATE_FOLDER:
			EditText editText = (EditText) dialog
					.findViewById(R.id.new_folder_name);
			editText.setText(R.string.create_new_folder);
			editText.setSelection(0, editText.getEditableText().length());
			handler.removeMessages(MSG_SHOW_KEYBOARD);
			Message m = handler.obtainMessage(MSG_SHOW_KEYBOARD);
			handler.sendMessageDelayed(m, 200);
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Created when the field is declared, so it already exists when initViews registers it and
	 * onDestroy unregisters it.
	 */
	private final BroadcastReceiver syncReceiver = new DialogReceiver(this);

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// no-op
	}

	@Override
	public SelectionMode getDisplayMode() {
		return SelectionMode.NORMAL;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// no-op
	}

	/**
	 * Shows the view only when isHeader is set, and uses position as the id of the child TextView
	 * that receives stringRes.
	 */
	public void setViewText(View view, int position, boolean isHeader,
			int stringRes) {
		view.setVisibility(isHeader ? View.VISIBLE : View.GONE);
		TextView text = (TextView) view.findViewById(position);
		text.setText(stringRes);
	}

}
