/*
 * Backs the upload list with UploadItem rows from the switcher's uploader, drawing each item's
 * name, size, icon, a progress bar and a cancel or delete button whose look depends on its status
 * code. update replaces the list with a fresh uploader.getAll() and notifies the view. Status 1
 * shows an empty bar and a cancel label, 2 a running bar with the button hidden, 3 a full bar, and
 * 4 to 6 an error text, after which the item's status is set to 4. Clicking the button removes the
 * item from the uploader, except in status 2 or an unknown status.
 */
package cn.norvavio.livespace;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.norvavio.livespace.fs.FSUtil;
import cn.norvavio.livespace.fs.KSLog;
import cn.norvavio.livespace.fs.UploadItem;

import java.util.List;

public class FileUploadAdapter extends BaseAdapter {
	private FileUploadController fileUploadController;
	private Switcher switcher;
	private List<UploadItem> uploadFiles;
	private LayoutInflater mInflater;

	public FileUploadAdapter(List<UploadItem> files,
			FileUploadController fileUploadController, Switcher switcher) {
		this.fileUploadController = fileUploadController;
		// The upload controller serves as the Context for inflating rows.
		mInflater = LayoutInflater.from(fileUploadController);
		this.switcher = switcher;
		uploadFiles = files;
	}

	public void update() {

		uploadFiles = switcher.fileSystem.uploader.getAll();
		notifyDataSetChanged();

	}

	@Override
	public int getCount() {
		return uploadFiles.size();
	}

	@Override
	public Object getItem(int position) {
		return uploadFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.file_upload_row, null);
			holder = new ViewHolder();
			holder.filename_text = (TextView) convertView
					.findViewById(R.id.filename_text);
			holder.fileinfo_text = (TextView) convertView
					.findViewById(R.id.fileinfo_text);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.buttonDelete = (ImageView) convertView
					.findViewById(R.id.iconDelete);
			holder.buttonDeleteLable = (TextView) convertView
					.findViewById(R.id.iconDeleteLable);
			holder.progress = (ProgressBar) convertView
					.findViewById(R.id.uploadprogress);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		UploadItem item = (UploadItem) getItem(position);

		holder.filename_text.setText(item.fileName);
		holder.fileinfo_text.setText(FSUtil.stringFromSize(item.fileSize));
		holder.icon.setImageBitmap(switcher.images.getIcon(item.fileName));
		holder.buttonDelete.setOnClickListener(new btnClickListener(position));
		// The touch listener is taken from the parent TabController's file list view, so these
		// rows must be shown inside a TabController.
		holder.buttonDelete
				.setOnTouchListener(((TabController) fileUploadController
						.getParent()).fileListView.rowdownImageListener);
		// grey status colour while the item is in progress
		if (item.status == 2) {
			holder.filename_text.setTextColor(Color.GRAY);
			holder.fileinfo_text.setTextColor(Color.GRAY);
		} else {
			holder.filename_text.setTextColor(Color.BLACK);
			holder.fileinfo_text.setTextColor(Color.BLACK);
		}

		switch (item.status) {
		case 1:
			// not started yet, can be cancelled
			holder.progress.setVisibility(View.VISIBLE);
			holder.progress.setProgress(0);
			holder.buttonDelete.setVisibility(View.VISIBLE);
			holder.buttonDeleteLable.setVisibility(View.VISIBLE);
			holder.buttonDeleteLable.setText(switcher.fileSystem
					.getLocalizedString(R.string.uploadView_buttonCancel));
			break;
		case 2:
			// in progress: the bar maximum gets a margin above the total size
			holder.progress.setVisibility(View.VISIBLE);
			// The bar's maximum is the total plus a tenth of it, or plus 50 when that tenth
			// truncates to 0: a total of 1000 gives 1100, and a total of 5 gives 55, so the bar
			// never quite reaches its end while sending.
			int bytesTotal = (int) (item.bytesTotal * 0.1);
			if (bytesTotal == 0)
				bytesTotal += 50;
			bytesTotal += item.bytesTotal;
			holder.progress.setMax(bytesTotal);
			holder.progress.setProgress(item.bytesSent);
			holder.buttonDelete.setVisibility(View.INVISIBLE);
			holder.buttonDeleteLable.setVisibility(View.INVISIBLE);
			KSLog.d("bytesSent: ", "" + item.bytesSent);
			break;
		case 3:
			holder.progress.setVisibility(View.VISIBLE);
			// getMax() reuses whatever maximum the bar last had, so a finished upload always shows
			// as full.
			holder.progress.setProgress(holder.progress.getMax());
			holder.buttonDelete.setVisibility(View.VISIBLE);
			holder.buttonDeleteLable.setVisibility(View.VISIBLE);
			holder.buttonDeleteLable.setText(switcher.fileSystem
					.getLocalizedString(R.string.uploadView_buttonDelete));
			KSLog.d("Upload completed", "");
			break;
		case 4:
		case 5:
		case 6:
			// error states are shown alike and stored as status 4
			holder.progress.setVisibility(View.INVISIBLE);
			holder.buttonDelete.setVisibility(View.VISIBLE);
			holder.buttonDeleteLable.setVisibility(View.VISIBLE);
			holder.buttonDeleteLable.setText(switcher.fileSystem
					.getLocalizedString(R.string.uploadView_buttonDelete));
			holder.fileinfo_text
					.setText(switcher.fileSystem
							.getLocalizedString(R.string.uploadView_errorMessage));
			// Folding 5 and 6 into 4 means later bindings and the click handler see one error
			// code.
			item.status = 4;
			break;
		default:
			holder.progress.setVisibility(View.INVISIBLE);
			holder.buttonDelete.setVisibility(View.INVISIBLE);
			holder.buttonDeleteLable.setVisibility(View.INVISIBLE);
			break;
		}

		return convertView;
	}

	private class ViewHolder {
		TextView filename_text;
		TextView fileinfo_text;
		ImageView icon;
		ImageView buttonDelete;
		TextView buttonDeleteLable;
		ProgressBar progress;
	}

	private class btnClickListener implements View.OnClickListener {

		private int position;

		public btnClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {

			// Reloads first so the stored position indexes the current uploader list and not an
			// older snapshot.
			update();
			UploadItem item = uploadFiles.get(position);
			boolean bNeeaReload = false;
			switch (item.status) {
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
				switcher.fileSystem.uploader.removeItem(item);
				bNeeaReload = true;
				break;
			case 2:
			default:
				break;
			}

			// A second update refreshes the view without the removed item.
			if (bNeeaReload)
				update();
		}

	}

}
