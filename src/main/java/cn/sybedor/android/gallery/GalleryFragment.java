/*
 * Displays the folders found under the root path as a grid of albums, and opens a
 * GalleryItemActivity for the folder that is tapped. onViewCreated sets up the views, the query
 * marker, the sync receiver and the adapter, and only then starts loader 0. That order matters
 * because onCreateLoader reads both infoView and queryArgs. Loaded cursors pass through updateList
 * into the FlipGalleryAdapter. updateList and onDataChanged both switch infoView between the empty
 * message and hidden, and scroll-state changes are reported to KssProvider as idle or busy calls.
 */
package cn.sybedor.android.gallery;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.sybedor.android.filebrowser.SpecialFolders;
import cn.sybedor.android.fragment.BaseFragment;
import cn.sybedor.android.provider.FileProvider;
import cn.sybedor.android.provider.FileRequest;
import cn.sybedor.android.provider.FileType;
import cn.sybedor.android.provider.KssFile;
import cn.sybedor.android.provider.KssProvider;
import cn.sybedor.android.provider.NotifyMode;
import cn.sybedor.android.filebrowser.FileListCursor;
import cn.sybedor.widget.ActionItem;
import cn.sybedor.widget.ActionItem2;
import cn.sybedor.widget.IconActionItem;
import cn.sybedor.widget.IconClickListener;
import cn.sybedor.widget.TitleBarStyle;
import cn.norvavio.livespace.R;

import java.util.ArrayList;

public class GalleryFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		OnDataChangedListener {

	private GridView gridView;
	private TextView infoView;
	private ContentValues queryArgs;
	private FlipGalleryAdapter adapter;
	/**
	 * Built with this fragment; it is registered in onViewCreated and unregistered in
	 * onDestroyView, so it lives exactly as long as the view.
	 */
	private final BroadcastReceiver receiver = new GalleryFragmentReceiver(
			this);
	private IntentFilter syncFilter;
	IconActionItem actionBar;

	@Override
	public int getLayoutResId() {
		return R.layout.activity_gallery;
	}

	@Override
	public TitleBarStyle getTitleStyle() {
		return TitleBarStyle.Back;
	}

	@Override
	public ActionItem getHomeAction() {
		return null;
	}

	public ActionItem getRightMenu() {
		return new ActionItem2(3002);
	}

	public ArrayList getTopItems() {
		return null;
	}

	public ArrayList getBottomItems() {
		return null;
	}

	public ArrayList getHeaderItems() {
		return null;
	}

	public ArrayList getFooterItems() {
		return null;
	}

	public boolean isSearchMode() {
		return false;
	}

	public boolean isLoading() {
		return false;
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// The loading text stays visible until updateList either hides it or swaps in the empty
		// message.
		infoView.setText(R.string.gallery_loading);
		infoView.setVisibility(View.VISIBLE);

		// Lists folders under "/" with automatic change notification; the refresh action builds
		// the same URI but with NotifyMode.FORCE to make the provider fetch again.
		Uri uri = FileRequest.buildUriWithValues("/",
				0, 127,
				FileType.FOLDER,
				1, null, NotifyMode.AUTO, true,
				-1, queryArgs);
		// Sorts by type first, then by name using localized collation.
		return new FileListCursor(getActivity(), uri,
				null, null, null, "type, name COLLATE LOCALIZED ASC");
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		updateList(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Releases the adapter's cursor so it never reads one the loader has closed.
		adapter.setCursor((Cursor) null);
	}

	public void updateList(Loader loader, Cursor cursor) {
		adapter.setCursor(cursor);
		// A loaded cursor with zero rows shows the empty text instead of a blank grid.
		if (cursor.getCount() == 0) {
			infoView.setText(R.string.gallery_empty);
			infoView.setVisibility(View.VISIBLE);
		} else {
			infoView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		actionBar = new IconActionItem(3007);
		actionBar.setIcon(new IconClickListener(getActivity(), R.drawable.gd_action_bar_refresh));
		actionBar.setTitleRes(R.string.gd_refresh);
		addActionItem(actionBar, R.id.gallery_actionbar_refresh);

		gridView = ((GridView) findView(R.id.gridview_gallery));
		infoView = ((TextView) findView(R.id.activity_gallery_info));

		// This must be filled before initLoader below, because onCreateLoader passes it into the
		// query URI.
		queryArgs = new ContentValues();
		queryArgs.put("QUERY_GALLERY", "QUERY_GALLERY");

		// 注册监听同步的Intent
		syncFilter = FileProvider.getSyncBroadcastFilter(context);
		registerReceiver(receiver, syncFilter);

		// 显示相册
		adapter = new FlipGalleryAdapter(this, getActivity(), null);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		gridView.setOnScrollListener(this);

		// Loader 0 reports back to this fragment; onCreateLoader runs at this point if no loader
		// with id 0 exists yet.
		getLoaderManager().initLoader(0, null, this);

		recordScreen("screen_gallery");

		onViewsCreated();

		updateTitle();
	}
	
	@Override
	public void onActionSelected(ActionItem item) {
		// The refresh item forces a fetch of the folder list, as the folder screen's does.
		if (item.getId() == R.id.gallery_actionbar_refresh) {
			Uri uri = FileRequest.buildUriWithValues("/", 0, 127, FileType.FOLDER, 1, null,
					NotifyMode.FORCE, true, -1, queryArgs);
			KssProvider.callProvider(getActivity().getContentResolver(), KssProvider.getContentUri(),
					"refresh_path", uri.toString(), null);
		}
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
	public void updateTitle() {
		if (!isSearchMode()) {
			setTitleText(getString(R.string.gallery_title));
		}
	}

	public boolean handleBackPressed(boolean bKeyDown) {
		return false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unregisterReceiver(receiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object item = parent.getItemAtPosition(position);

		if (item != null && item instanceof Cursor) {
			Cursor cursor = (Cursor) item;
			// Skips a click on an empty cursor, because building a KssFile from it would read an
			// invalid row.
			if (cursor.getCount() <= 0)
				return;

			KssFile kFile = new KssFile(cursor);

			// Only rows whose type column is 0 open the folder screen; clicks on all other rows do
			// nothing.
			if (kFile.getInt("type") == 0) {
				Intent intent = new Intent(getActivity(),
						GalleryItemActivity.class);
				intent.putExtra("path", kFile.getPath());

				String name;
				// When a folder has no special display name, or the name is just "/", the
				// localized root-path label is used as the title extra.
				name = SpecialFolders.getDisplayName(kFile.getPath());
				if (TextUtils.isEmpty(name) || name.equals("/"))
					name = getString(R.string.name_rootpath);
				intent.putExtra("name", name);

				startActivity(intent);
			}
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		String status;

		// Every non-idle state, whether a touch scroll or a fling, is reported as busy.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			status = "status_idle";
		} else {
			status = "status_busy";
		}

		KssProvider.callProvider(getActivity().getContentResolver(), KssProvider.getContentUri(),
				status, null, null);
	}
	
}
