/*
 * Lists the files of one folder, whose path and title arrive as the "path" and "name" intent
 * extras, in a grid fed by loader 0 through a GalleryItemAdapter. An edit action turns on select
 * mode. In select mode taps toggle paths in selectedPaths, the title shows a count, and the action
 * items swap between refresh/edit and select-all/delete. Deleting starts from confirm dialog 1 and
 * runs as service actions 1000 and 1001 via handleAction. beginDelete copies the selection into
 * pathStack, and deleteNext then pops one path per service call. deleteCallback chains to the next
 * call until the stack is empty (message 6) or the run is cancelled (message 5). pathStack,
 * cancelled, totalCount and failedCount are shared with GalleryItemDeleteHandler.
 */
package cn.sybedor.android.gallery;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sybedor.android.BaseActivity;
import cn.sybedor.android.provider.FileProvider;
import cn.sybedor.android.provider.FileRequest;
import cn.sybedor.android.provider.FileType;
import cn.sybedor.android.provider.KssFile;
import cn.sybedor.android.provider.KssProvider;
import cn.sybedor.android.provider.NotifyMode;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.IFileOperService;
import cn.sybedor.android.service.aidl.Result;
import cn.sybedor.android.filebrowser.FileListCursor;
import cn.sybedor.android.utils.NetworkUtils;
import cn.sybedor.service.ServiceHolder;
import cn.sybedor.widget.ActionItem;
import cn.sybedor.widget.ActionItem2;
import cn.sybedor.widget.CheckableActionItem;
import cn.sybedor.widget.CustomDialog;
import cn.sybedor.widget.DialogBuilder;
import cn.sybedor.widget.IconActionItem;
import cn.sybedor.widget.OperationProgressDialog;
import cn.sybedor.widget.TitleBar;
import cn.sybedor.widget.TitleBarStyle;
import cn.norvavio.livespace.R;

import java.util.HashSet;
import java.util.Stack;

public class GalleryItemActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks, OnDataChangedListener, AbsListView.OnScrollListener {
	/**
	 * Both names stay empty when the intent lacks either extra.
	 */
	private String filePath = "";
	private String fileName = "";
	private GridView gridView;
	private TextView infoView;
	private GalleryItemAdapter adapter;
	private ContentValues queryArgs;
	IconActionItem refreshAction;
	private IntentFilter syncFilter;
	/**
	 * The navigation items for the two modes; onActionItemClick treats both of their ids as back.
	 */
	private ActionItem selectModeMenu = new ActionItem2(3005);
	private ActionItem normalMenu = new ActionItem2(3003);
	private boolean selecting = false;
	/**
	 * Holds the path strings of the selected rows; every call to setSelecting empties it.
	 */
	private HashSet selectedPaths = new HashSet();
	TitleBar titleBar;
	/** The delete run's progress dialog, made once by GalleryItemDeleteHandler. */
	OperationProgressDialog actionBar;

	private void selectPath(String path) {
		selectedPaths.add(path);
	}

	/**
	 * Returns true only if the path was selected, which lets onItemClick use one call both to test
	 * and to toggle.
	 */
	private boolean unselectPath(String path) {
		return selectedPaths.remove(path);
	}

	private void clearSelection() {
		selectedPaths.clear();
	}

	private HashSet getSelectedPaths() {
		return selectedPaths;
	}

	/**
	 * Rebuilds the set from every row of the current cursor. With no open cursor the selection
	 * stays empty, and an empty cursor ends the loop at once because it is already after its last
	 * row.
	 */
	private void selectAll() {
		selectedPaths.clear();
		Cursor cursor = adapter.getCursor();
		if (cursor == null || cursor.isClosed()) {
			return;
		}
		int index = cursor.getColumnIndexOrThrow("path");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			selectedPaths.add(cursor.getString(index));
			cursor.moveToNext();
		}
	}

	private CheckableActionItem editAction;
	private CheckableActionItem selectAllAction;
	private CheckableActionItem deleteAction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras.containsKey("path") && extras.containsKey("name")) {
			filePath = extras.getString("path");
			fileName = extras.getString("name");
		} else {
			// finish() only asks for the activity to close, so the rest of onCreate still runs,
			// using the empty defaults.
			finish();
		}

		setTitle(fileName);

		editAction = new CheckableActionItem(3008);
		refreshAction = new IconActionItem(3007);
		selectAllAction = new CheckableActionItem(3009);
		deleteAction = new CheckableActionItem(3010);
		editAction.setTitleRes(R.string.galleryitem_action_edit);
		refreshAction.setTitleRes(R.string.galleryitem_action_refresh);
		deleteAction.setTitleRes(R.string.delete);

		// The screen starts in normal mode, matching the false branch of setSelecting: select-all
		// and delete are hidden, refresh and edit are shown.
		removeTitleItem(selectAllAction);
		removeTitleItem(deleteAction);

		addMenuItem(refreshAction, R.id.galleryitem_actionbar_refresh);
		addMenuItem(editAction, R.id.galleryitem_actionbar_edit);
		setNavigationAction(normalMenu);

		gridView = ((GridView) findViewById(R.id.gridview_gallery));
		gridView.setOnScrollListener(this);
		infoView = ((TextView) findViewById(R.id.activity_gallery_info));
		queryArgs = new ContentValues();
		queryArgs.put("QUERY_GALLERYITEM", "QUERY_GALLERYITEM");

		// 注册监听同步的Intent
		syncFilter = FileProvider.getSyncBroadcastFilter(this);
		registerReceiver(syncReceiver, syncFilter);

		// 显示相册
		adapter = new GalleryItemAdapter(this, null, filePath);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);

		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(syncReceiver);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case 1:
			dialog = new DialogBuilder(this)
			.setTitle(R.string.message_title_delete)
			.setMessage(R.string.message_title_delete)
			.setPositiveButton(R.string.confirm, new GalleryItemConfirmListener(this))
			.setNegativeButton(R.string.cancel, new GalleryItemCancelListener(this))
			.create();
			return dialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
		protected void onPrepareDialog(int id , Dialog dialog) {
			switch (id) {
			case 1:
				CustomDialog cd = (CustomDialog) dialog;
				// This runs on each showDialog(1), so the message always reflects the current
				// count; for example, 3 selected paths give the delete-files text formatted with
				// 3.
				cd.setMessage(getString(
						R.string.dialog_message_delete_files,
						getSelectedPaths().size()));
				break;

			default:
				break;
			}

			super.onPrepareDialog(id ,dialog);
		}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		infoView.setText(R.string.gallery_loading);
		infoView.setVisibility(View.VISIBLE);

		// Asks for the folder's files and lets the provider auto-notify only when the network is
		// up; otherwise it uses NOT_DO.
		Uri uri = FileRequest.buildUriWithValues(
				filePath,
				1, 1,
				FileType.FILE, 1, null,
				NetworkUtils.isNetworkAvailable(GalleryItemActivity.this, true, false) ? NotifyMode.AUTO
						: NotifyMode.NOT_DO, true, -1, queryArgs);
		return new FileListCursor(this, uri,
				null, null, null, "type, name COLLATE LOCALIZED ASC");
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		updateList(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		adapter.setCursor((Cursor) null);
	}

	public void updateList(Loader loader, Cursor cursor) {
		adapter.setCursor(cursor);
		if (cursor.getCount() == 0) {
			infoView.setText(R.string.gallery_empty);
			infoView.setVisibility(View.VISIBLE);
		} else {
			infoView.setVisibility(View.GONE);
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_galleryitem;
	}

	@Override
	public TitleBarStyle getTitleBarStyle() {
		return TitleBarStyle.Back;
	}

	@Override
	public void onBackPressed() {
		if (selecting) {
			// Back inside select mode only leaves that mode, clearing the selection; it closes the
			// screen only from normal mode.
			setSelecting(!selecting);
		} else {
			finish();
		}
	}

	private final BroadcastReceiver syncReceiver = new GalleryItemReceiver(
			this);

	@Override
	protected void handleAction(int code, ServiceHolder holder,
			Object[] result) {
		switch (code) {
		case 1000:
			beginDelete(holder);
			break;
		case 1001:
			deleteNext(holder);
			break;
		}
	}

	/**
	 * Runs only when getAccount() is non-empty. Counters reset and the stack is refilled from a snapshot of
	 * the selection, so totalCount is fixed for the whole run.
	 */
	private void beginDelete(ServiceHolder holder) {
		String fromdev = getAccount();
		if (!TextUtils.isEmpty(fromdev)) {
			cancelled = false;
			failedCount = 0;
			pathStack.clear();
			// Stack pop order follows the HashSet's iteration order, not the order in which the
			// user tapped the paths.
			pathStack.addAll(getSelectedPaths());
			totalCount = pathStack.size();
			handler.sendEmptyMessage(1);
		}
	}

	private ICallback deleteCallback = new ICallback.Stub() {

		@Override
		public void done(Result result) throws RemoteException {
			// Posts 3 for a failed delete or 4 for a successful one before deciding whether to
			// continue.
			if (result.getError() != null) {
				handler.sendEmptyMessage(3);
			} else {
				handler.sendEmptyMessage(4);
			}

			// The cancel flag is checked only between deletes, so a call already sent to the
			// service still finishes.
			if (cancelled) {
				handler.sendEmptyMessage(5);
			} else {
				// The next step uses the ServiceHolder singleton, not the holder that handleAction
				// received.
				deleteNext(ServiceHolder.getInstance());
			}
		}

	};

	Stack pathStack = new Stack();
	boolean cancelled = false;
	int totalCount = 0;
	int failedCount = 0;

	Handler handler = new GalleryItemDeleteHandler(this);

	// Deletes the queued paths one at a time; the callback continues with the next one.
	public void deleteNext(ServiceHolder holder) {
		String toDev = holder.getAccount();
		IFileOperService service = holder.getFileOperService();

		// The chain ends here: when the last callback calls back in and the stack is empty,
		// message 6 is posted.
		if (pathStack.isEmpty()) {
			handler.sendEmptyMessage(6);
			return;
		}

		String toPath = (String) pathStack.pop();
		try {
			service.delete(toDev, toPath, deleteCallback);
		} catch (RemoteException e) {
			handler.sendEmptyMessage(3);
			deleteNext(holder);
		}
	}

	public void setSelecting(boolean selecting) {
		this.selecting = selecting;
		// Because the selection is emptied here, the selecting branch below always picks the
		// select-file title, since the size is 0.
		clearSelection();

		if (selecting) {
			selectAllAction.setTitleText(getString(R.string.galleryitem_action_selectall));
			setTitle(getSelectedPaths().size() > 0 ? getString(
					R.string.gallery_title_selectednumber, getSelectedPaths()
							.size())
					: getString(R.string.gallery_title_selectfile));
			removeTitleItem(editAction);
			removeTitleItem(refreshAction);

			addMenuItem(deleteAction, R.id.galleryitem_actionbar_delete);
			addMenuItem(selectAllAction, R.id.galleryitem_actionbar_selectall);
			setNavigationAction(selectModeMenu);
		} else {
			setTitle(fileName);
			removeTitleItem(selectAllAction);
			removeTitleItem(deleteAction);
			addMenuItem(refreshAction, R.id.galleryitem_actionbar_refresh);
			addMenuItem(editAction, R.id.galleryitem_actionbar_edit);
			setNavigationAction(normalMenu);
		}

		// Redraws the rows so checkbox and thumbnail state match the now-empty selection.
		adapter.notifyDataSetChanged();
	}

	public boolean isSelecting() {
		return this.selecting;
	}

	public boolean isSelected(String path) {
		return selectedPaths.contains(path);
	}

	@Override
	public void onDataChanged() {
		if (adapter.getCount() == 0) {
			infoView.setText(R.string.gallery_empty);
			infoView.setVisibility(View.VISIBLE);
		} else
			infoView.setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object item = parent.getItemAtPosition(position);

		if (item != null && item instanceof Cursor) {
			Cursor cursor = (Cursor) item;
			if (cursor.getCount() <= 0)
				return;

			KssFile kFile = new KssFile(cursor);
			if (selecting) {
				String path = kFile.getPath();
				// Deselecting restores the thumbnail to full opacity (255) and hides the check.
				// Selecting shows the check and dims the thumbnail to 150.
				if (unselectPath(path)) {
					view.findViewById(R.id.checkBox_selected)
							.setVisibility(View.INVISIBLE);
					((ImageView) view.findViewById(R.id.imageView_thumbnail))
							.setAlpha(255);
				} else {
					view.findViewById(R.id.checkBox_selected).setVisibility(
							View.VISIBLE);
					((ImageView) view.findViewById(R.id.imageView_thumbnail))
							.setAlpha(150);
					selectPath(path);
				}

				setTitle(getSelectedPaths().size() > 0 ? getString(
						R.string.gallery_title_selectednumber, getSelectedPaths()
								.size()) : getString(R.string.gallery_title_selectfile));
				Cursor adapterCursor = adapter.getCursor();
				// The label flips to clear-selection only when every row is selected; for example,
				// with 5 rows, the fifth selected tap switches it.
				if (adapterCursor != null
						&& !adapterCursor.isClosed()
						&& getSelectedPaths().size() == adapter
								.getCursor().getCount()) {
					selectAllAction.setTitleText(getString(R.string.galleryitem_action_clearselect));
				} else {
					selectAllAction.setTitleText(getString(R.string.galleryitem_action_selectall));
				}
			} else {
				Intent intent = new Intent(this,
						ImageViewActivity.class);
				// The image viewer receives the file path and the grid position of the tap.
				intent.setAction("ACTION_GALLERY_BROWSER");
				intent.putExtra("path", kFile.getPath());
				intent.putExtra("position", position);
				startActivity(intent);
			}
		}
	}

	@Override
	public boolean onActionItemClick(ActionItem item, int itemIndex) {
		switch (item.getId()) {
		case 3003:
		case 3005:
			// the back item: leaves select mode, or the screen
			onBackPressed();
			return true;
		case R.id.galleryitem_actionbar_edit:
			setSelecting(true);
			return true;
		case R.id.galleryitem_actionbar_refresh:
			if (NetworkUtils.isNetworkAvailable(this, true, false)) {
				Uri uri = FileRequest.buildUriWithValues(
						filePath,
						1, 1,
						FileType.FILE, 1, null,
						NotifyMode.FORCE, true, -1, queryArgs);
				KssProvider.callProvider(
						getContentResolver(), KssProvider.getContentUri(),
						"refresh_path", uri.toString(), null);
			} else {
				Toast.makeText(this, R.string.network_unavailable,
						Toast.LENGTH_SHORT).show();
			}

			return true;
		case R.id.galleryitem_actionbar_selectall:
			Cursor cursor = adapter.getCursor();
			// Uses the same all-rows test as onItemClick: if everything is already selected, the
			// set is cleared; otherwise all rows are selected.
			if (cursor != null && 
					!cursor.isClosed() && 
					getSelectedPaths().size() == adapter.getCursor().getCount()) {
				clearSelection();
				selectAllAction.setTitleText(getString(R.string.galleryitem_action_selectall));
			} else {
				selectAll();
				selectAllAction.setTitleText(getString(R.string.galleryitem_action_clearselect));
			}

			adapter.notifyDataSetChanged();
			setTitle(getSelectedPaths().size() > 0 ? getString(
					R.string.gallery_title_selectednumber, getSelectedPaths().size())
					: getString(R.string.gallery_title_selectfile));
			return false;
		case R.id.galleryitem_actionbar_delete:
			// With no network, the screen leaves select mode, discarding the selection, before any
			// dialog is shown.
			if (!NetworkUtils.isNetworkAvailable(GalleryItemActivity.this, true, false)) {
				Toast.makeText(GalleryItemActivity.this,
						R.string.network_unavailable, Toast.LENGTH_SHORT).show();
				setSelecting(false);
				return false;
			}
			
			// The confirm dialog appears only when something is selected; otherwise a toast
			// explains that nothing was chosen.
			if (selectedPaths.size() > 0) {
				showDialog(1);
			} else {
				Toast.makeText(GalleryItemActivity.this,
						R.string.message_nofile_select_delete,
						Toast.LENGTH_LONG).show();
			}
			
			return false;
		}
		return false;
	}
	
	@Override
	public boolean onButtonClick(int whichButton) {
		switch (whichButton) {
		case DialogInterface.BUTTON_NEGATIVE:
			// Cancelling the dialog behaves like back, which in select mode leaves that mode and
			// clears the selection.
			onBackPressed();
			break;
		// 1000 (confirmed) and 1001 (progress shown) run as service actions, see handleAction.
		default:
			performOperation(whichButton);
			break;
		}
		
		return true;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		String status;

		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			status = "status_idle";
		} else {
			status = "status_busy";
		}

		KssProvider.callProvider(
				getContentResolver(), KssProvider.getContentUri(),
				status, null, null);

		// A state of 0 is SCROLL_STATE_IDLE, so the adapter is told it is scrolling during any
		// other state.
		adapter.setScrolling(scrollState != 0);

	}

}
