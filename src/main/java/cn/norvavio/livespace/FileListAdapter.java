/*
 * Feeds a folder listing into a list view and builds each child's row in one of two styles chosen
 * by Switcher.XGA. setData gives it the folder, and updateFileIDToPosition prepares a per-folder
 * map in the switcher that getView fills with file ID to row position. In the XGA style, a detail
 * icon opens the controller's detail dialog. In the other style, file rows fold open in place,
 * tracked by the mExpanded flags that newExpanded sizes and toggle flips. An inner observer
 * registered with the controller turns its change events into this adapter's notifications.
 */
package cn.norvavio.livespace;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvavio.livespace.fs.FileType;
import cn.norvavio.livespace.view.FileSystemList;

import java.util.HashMap;
import java.util.Map;

public class FileListAdapter extends BaseAdapter {
	private FileListController fileListController;
	private FileSystemList data;
	private Switcher switcher;
	private MyDataSetObserver mObserver;
	/**
	 * The detail icon last clicked in the XGA style, kept so the dialog can be anchored to it.
	 */
	private ImageView anchor;
	/**
	 * Index of the row last toggled, or -1 after newExpanded when none has been.
	 */
	private int prePosition = -1;
	/**
	 * One expand flag per row, sized by newExpanded; file rows in the non-XGA style index it by
	 * position, so it must cover getCount().
	 */
	private boolean[] mExpanded;
	private LayoutInflater mInflater;

	public FileListAdapter(FileListController fileListController,
			Switcher switcher) {
		this.fileListController = fileListController;
		this.switcher = switcher;
		mObserver = new MyDataSetObserver();
		fileListController.addObserver(mObserver);
		mInflater = LayoutInflater.from(fileListController.context);
	}

	public void setData(FileSystemList list) {
		data = list;
	}

	/**
	 * Makes sure the switcher holds a file-ID-to-position map for the current folder, which
	 * getView fills in; with isUpdate true, an existing map is emptied so positions from an
	 * earlier listing go away. It must run after setData and before rows are bound, or getView
	 * finds no map for the folder.
	 */
	public void updateFileIDToPosition(boolean isUpdate) {

		String folderID = data.fileID;
		if (switcher.folder_fileIDToPositionMap.get(folderID) == null) {
			Map<String, Integer> fileIDToPositionMap = new HashMap<String, Integer>();
			switcher.folder_fileIDToPositionMap.put(folderID,
					fileIDToPositionMap);
		} else if (isUpdate) {
			switcher.folder_fileIDToPositionMap.get(folderID).clear();
		}

	}

	@Override
	public int getCount() {
		return data.getCount();
	}

	@Override
	public Object getItem(int position) {
		return data.getChild(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The XGA style inflates a layout and keeps its child views in a ViewHolder tag; the other
		// style uses a FoldListView that is itself the recycled row view.
		if (Switcher.XGA) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.file_row_info, null);
				holder = new ViewHolder();
				holder.filename_text = (TextView) convertView
						.findViewById(R.id.filename_text);
				holder.fileinfo_text = (TextView) convertView
						.findViewById(R.id.fileinfo_text);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.icondetail = (ImageView) convertView
						.findViewById(R.id.icondetail);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			FileSystemList object = (FileSystemList) getItem(position);

			if (object != null) {
				holder.filename_text.setText(object.name);
				if (object.type == FileType.FOLDER) {
					holder.fileinfo_text.setVisibility(View.GONE);
					holder.icon.setImageBitmap(switcher.images.getFolderIcon());
					holder.icondetail.setImageBitmap(switcher.images
							.getFolderdetail());
					holder.icondetail.setOnClickListener(new folderClickListener(object.fileID));

				} else {
					holder.fileinfo_text.setText(object.getFileInfoString());
					holder.fileinfo_text.setVisibility(View.VISIBLE);
					holder.icon.setImageBitmap(switcher.images.getIcon(object.name));
					holder.icondetail.setImageBitmap(switcher.images
							.getFiledetail());
					holder.icondetail.setOnClickListener(new detailClickListener(object.fileID));
					
				}
				// Records where this child sits so a click listener can map the file ID back to
				// its row.
				switcher.folder_fileIDToPositionMap.get(data.fileID).put(
						object.fileID, position);
				
				
			}

		} else {

			FoldListView holder=null;
			FileSystemList item = (FileSystemList) getItem(position);
			if (item == null) {
				return null;
			}
			
			if (convertView == null) {
				holder= new FoldListView(fileListController);
			}else{
				holder=(FoldListView) convertView;
			}
			holder.filename_text.setText(item.name);
			if (item.type == FileType.FOLDER) {
				holder.icon.setImageBitmap(switcher.images.getFolderIcon());
				holder.icondetail.setImageBitmap(switcher.images
						.getFolderdetail());
				holder.icondetail.setOnClickListener(new folderClickListener(item.fileID));
				// Folder rows never expand; only file rows read the flags in mExpanded.
				holder.setExpanded(false);
			} else {
				holder.icon.setImageBitmap(switcher.images.getIcon(item.name));
				holder.icondetail.setOnClickListener(new detailClickDownListener(item.fileID));
				holder.setExpanded(mExpanded[position]);
				if (mExpanded[position] ) {
					holder.icondetail.setImageBitmap(switcher.images.getFiledetailselect_down());
					holder.fileinfo_down_info1.setText(item.getFileInfoSize(switcher.fileSystem
							.getLocalizedString(R.string.file_info_down1)));
					holder.fileinfo_down_info2.setText(item.getFileInfoModifyTime(switcher.fileSystem
							.getLocalizedString(R.string.file_info_down2)));
					holder.setFileDetailID(item.fileID);
					holder.addFileDetailViewClickListener();
					fileListController.enableDetailClickDownVisible(holder);
				}else{
					holder.icondetail.setImageBitmap(switcher.images.getFiledetail_down());
				}
			
				
			}
			switcher.folder_fileIDToPositionMap.get(data.fileID).put(
					item.fileID, position);
			convertView=holder;
		}
		return convertView;

	}

	/**
	 * Keeps at most one row expanded: opening row 5 while row 2 is open clears mExpanded[2] and
	 * sets mExpanded[5], and toggling 5 again closes it. notifyDataSetChanged then rebinds the
	 * rows so getView draws the new flags.
	 */
	public void toggle(int position) {
		
		if (prePosition != -1 && prePosition != position) {
			mExpanded[prePosition] = false;
		}
		mExpanded[position] = !mExpanded[position];
		prePosition = position;
		notifyDataSetChanged();
	}



	public void newExpanded(int len) {
		prePosition = -1;
		mExpanded = new boolean[len];
	}

	/**
	 * Relays the controller's change and invalidation events to this adapter's own observers.
	 */
	private class MyDataSetObserver extends DataSetObserver {

		public MyDataSetObserver() {
		}

		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}

	}

	// Views shown in one row
	private class ViewHolder {
		TextView filename_text;
		TextView fileinfo_text;
		ImageView icondetail;
		ImageView icon;
	}

	private class folderClickListener implements View.OnClickListener {
		private String fileId;

		public folderClickListener(String obj) {
			fileId = obj;
		}

		@Override
		public void onClick(View v) {
			fileListController.selectedFolder(fileId);

		}
	}

	private class detailClickListener implements View.OnClickListener {

		private String fileId;

		public detailClickListener(String obj) {
			fileId = obj;
		}

		@Override
		public void onClick(View v) {
			anchor = (ImageView) v;
			anchor.setImageBitmap(switcher.images.getFiledetailselect());
			// The dialog gets the file ID and the anchor before location() places it and show()
			// displays it.
			fileListController.fileDetailView.setFileID(fileId);
			fileListController.fileDetailDialog.setAnchor(anchor);
			fileListController.fileDetailDialog.location();
			fileListController.fileDetailDialog.show();
		}

	}
	
	
	private class detailClickDownListener implements View.OnClickListener {

		private String fileId;
		

		public detailClickDownListener(String obj) {
			this.fileId = obj;
		}

		@Override
		public void onClick(View v) {

			// The position comes from the map that getView fills for the current folder, so the
			// row must have been bound since the last update.
			int position = switcher.folder_fileIDToPositionMap.get(data.fileID)
					.get(fileId);
			toggle(position);

		}

	}
}
