/*
 * Runs name searches against a query URI built for the current directory and lists the matches.
 * onViewCreated adds the search box to the title bar, wires the list and field, and starts loader
 * 0; submitting the field, or clicking the view with id activity_search_clear, builds the URI and
 * a name filter and restarts that loader. onLoadFinished puts the cursor into the adapter, and a
 * tapped row becomes a KssFile that goes through performOperation(1001) to handleAction and
 * openItem.
 */
package cn.sybedor.android.filebrowser.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.sybedor.android.fragment.FileBrowserBaseFragment;
import cn.sybedor.android.fragment.FragmentCallback;
import cn.sybedor.android.fragment.SybedorTabActivity;
import cn.sybedor.android.filebrowser.FileListCursor;
import cn.sybedor.android.filebrowser.adapter.ListFileAdapter;
import cn.sybedor.android.gallery.ImageViewActivity;
import cn.sybedor.android.provider.FileRequest;
import cn.sybedor.android.provider.FileType;
import cn.sybedor.android.provider.FileTypes;
import cn.sybedor.android.provider.KssFile;
import cn.sybedor.android.provider.NotifyMode;
import cn.sybedor.android.service.aidl.ILocalFileService;
import cn.sybedor.android.utils.NetworkUtils;
import cn.sybedor.android.utils.StorageUtils;
import cn.sybedor.service.ServiceHolder;
import cn.sybedor.widget.ActionItem;
import cn.sybedor.widget.TitleActionItem;
import cn.sybedor.widget.TitleBarStyle;
import cn.norvavio.livespace.R;

import java.io.File;
import java.util.ArrayList;

public class SearchFragment extends FileBrowserBaseFragment implements
		View.OnClickListener, TextView.OnEditorActionListener, FragmentCallback {
	/**
	 * Passed to buildQueryUri, and null unless setSearchProvider is called first.
	 */
	private FileType searchProvider;
	private int searchType = -1;
	private View emptyView;
	private EditText searchEditText;
	private Uri loadUri;

	@Override
	public int getLayoutResId() {
		return R.layout.fragment_search;
	}

	@Override
	public TitleBarStyle getTitleStyle() {
		return TitleBarStyle.CustomView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		registerTransReceiver();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		unregisterTransReceiver();
		super.onDestroy();
	}

	@Override
	protected void handleAction(int actionId, ServiceHolder service,
			Object[] params) {
		// Action 1000 rebuilds the adapter with the service's account, and 1001 opens the KssFile
		// that onItemClick put in params[0].
		switch (actionId) {
		case 1000:
			initAdapter(service);
			break;
		case 1001:
			openItem(service, (KssFile) params[0]);
			break;
		}
	}

	@Override
	protected void onInitListAdapter() {

	}

	@Override
	protected void onInitGridAdapter() {

	}

	@Override
	public boolean canSwipe(boolean swipeUp) {
		return false;
	}

	@Override
	protected void onRefreshData() {

	}

	@Override
	public void onRefresh() {

	}

	/**
	 * Routes by the row's "type": 0 opens SybedorTabActivity in the files view at this path, 1 is
	 * handled as a file, and any other value does nothing.
	 */
	private void openItem(ServiceHolder service, KssFile kss) {
		String path = kss.getPath();
		// Type 0 is a folder and opens in the file view of SybedorTabActivity; type 1 is a file.
		switch (kss.getInt("type")) {
		case 0:
			Intent intent = new Intent(getActivity(), SybedorTabActivity.class);
			intent.putExtra("current_path", path);
			intent.putExtra("view_type", "files");
			startActivity(intent);
			break;
		case 1:
			if (!StorageUtils.isSdcardAvailable()) {
				showStorageNotReady();
				return;
			}

			// A positive value in the column named by the first type name sends the path to
			// ImageViewActivity and skips the local-copy flow below.
			if (kss.getInt(FileTypes.getInstance().getTypeNames()[0]) > 0) {
				// image gallery
				Intent imageIntent = new Intent(getActivity(), ImageViewActivity.class);
				imageIntent.putExtra("path", path);
				startActivity(imageIntent);
				return;
			}
			clearSelection();
			addSelectedPath(path);

			ILocalFileService localService = service.getLocalFileService();
			String accountName = service.getAccount();
			// If a file exists at the local save path it is opened directly; otherwise dialog 2 is
			// shown when the network is up, or a network message when it is not. A RemoteException
			// leaves the tap with no visible result.
			try {
				String localPath = localService.getSavePath(accountName, path);
				File file = new File(localPath);
				if (file != null && file.isFile()) {
					openFile(file);
					return;
				}
				if (NetworkUtils.isNetworkAvailable(getActivity())) {
					showDialog(2);
				} else {
					showNetworkUnavailable();
				}
			} catch (RemoteException e) {

			}
			break;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		createChangedFileDialog();
		dismissProgressDialog();
		LoaderManager loaderManager = getLoaderManager();
		// Loader 0 starts with an empty Bundle holding no URI or selection, and each search
		// restarts the same id with real arguments.
		loaderManager.initLoader(0, new Bundle(), this);
		recordScreen("screen_search");
		setupActionBar();
		getTitleBar().setLeftActionItem(new TitleActionItem(3003));
	}

	@Override
	public void onDetach() {
		super.onDetach();

	}

	public void initAdapter(ServiceHolder service) {
		// Replaces the adapter built in dismissProgressDialog, which had a null account, with one
		// bound to the service's account.
		listAdapter = new ListFileAdapter(this, this,
				service.getAccount(), getActivity(), null, false);
	}

	public void setSearchProvider(FileType searchProvider) {
		this.searchProvider = searchProvider;
	}

	@Override
	public void onLeftActionClick(ActionItem actionItem) {
		getActivity().finish();
	}

	@Override
	public void onSearchText(String search) {
		// The text becomes the current directory, which the search later reads back through
		// getCurrentDir.
		setCurrentDir(search);
	}

	@Override
	public void setSearchType(int searchType) {
		this.searchType = searchType;
	}

	@Override
	public ActionItem getLeftActionItem() {
		return null;
	}

	@Override
	public ActionItem getRightActionItem() {
		return null;
	}

	@Override
	public boolean isCheckable() {
		return false;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public ArrayList getLeftItems() {
		return null;
	}

	@Override
	public ArrayList getRightItems() {
		return null;
	}

	@Override
	public ArrayList getMenuItems() {
		return null;
	}

	@Override
	public ArrayList getTitleItems() {
		return null;
	}

	/**
	 * Wires the list, empty view, search field and clear view, and creates an adapter with no
	 * account, so the empty view first asks for search input.
	 */
	private void dismissProgressDialog() {
		emptyView = findView(android.R.id.empty);
		listView = (ListView) findView(R.id.activity_search_listview);
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(this);
		findView(R.id.activity_search_clear).setOnClickListener(this);
		searchEditText = (EditText) findView(R.id.activity_search_edittext);
		searchEditText.setOnEditorActionListener(this);
		listAdapter = new ListFileAdapter(this, this, null, getActivity(),
				null, false);
		setViewText(emptyView, R.id.empty_message, listAdapter.getCount() == 0,
				R.string.please_input_search_info);
	}

	/**
	 * An empty field only raises a toast; TextUtils.isEmpty does not trim, so a key of spaces is
	 * still searched.
	 */
	private void dismissOperationDialog() {
		String searchKey = searchEditText.getText().toString();
		if (TextUtils.isEmpty(searchKey)) {
			showToast(getString(R.string.please_input_search_info));
			return;
		}
		hideSoftInput();
		loadUri = FileRequest.buildQueryUri(getCurrentDir(),
				1,
				127,
				searchProvider, searchType, null, NotifyMode.NOT_DO, true);
		// quotes are doubled so the key stays inside the SQL literal
		String selection = "name LIKE '%" + searchKey.replace("'", "''")
				+ "%'";
		// For the key O'Neil the selection is name LIKE '%O''Neil%', which matches names
		// containing the key anywhere.
		Bundle args = new Bundle();
		args.putParcelable("load_data_uri", loadUri);
		args.putString("load_data_selection", selection);
		args.putString("load_data_order", "type,name COLLATE LOCALIZED");
		// The old results are detached and the searching text is shown until onLoadFinished
		// attaches the adapter again.
		listView.setAdapter(null);
		listAdapter.setSearchText(searchKey);
		setViewText(emptyView, R.id.empty_message, true, R.string.searching);
		LoaderManager loaderManager = getLoaderManager();
		loaderManager.restartLoader(0, args, this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_search_clear:
			dismissOperationDialog();
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId) {
		// IME_NULL covers the Enter key; these actions run the search and are consumed, while
		// others return false for default handling.
		case EditorInfo.IME_NULL: 
		case EditorInfo.IME_ACTION_GO:
		case EditorInfo.IME_ACTION_SEARCH:
		case EditorInfo.IME_ACTION_DONE:
			dismissOperationDialog();
			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView< ? > parent, View view, int position,
			long id) {
		Object item = parent.getItemAtPosition(position);
		if (item != null && item instanceof Cursor) {
			Cursor cursor = (Cursor) item;
			if (cursor.getCount() > 0) {
				performOperation(1001,
						new Object[] { new KssFile(cursor) });
			}
		}
	}
	
	@Override
	public void onLoadFinished(Loader< Cursor > loader,
			Cursor cursor) {
		super.onLoadFinished(loader, cursor);
		listAdapter.setCursor(cursor);
		listView.setAdapter(listAdapter);
		if (loader instanceof FileListCursor) {
			listAdapter.setExtraInfo(((FileListCursor) loader).getExtraInfo());
		}

		// A null search text means no search has run yet, as with the first load, so the prompt is
		// used; otherwise the no-results text, either one with the adapter's emptiness as the
		// condition.
		int messageId = listAdapter.getSearchText() == null ? R.string.please_input_search_info
				: R.string.no_search_data;
		setViewText(emptyView, R.id.empty_message, listAdapter.getCount() == 0,
				messageId);
	}

	public void createChangedFileDialog() {
		LayoutInflater.from(getActivity()).inflate(
				R.layout.view_search_container, getTitleBar());
	}

}
