/*
 * Wraps an inflated layout holding a single-choice list of launcher entries; tapping an entry
 * dismisses the host's dialog and starts the chosen activity for a result with request code 1. The
 * hosting context must be a FileUploadController, because the click handler casts it to reach both
 * the dialog and startActivityForResult.
 */
package cn.norvavio.livespace.launcher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.norvavio.livespace.FileUploadController;
import cn.norvavio.livespace.R;

import java.util.List;

public class LauncherList extends LinearLayout {

	private List<LauncherItem> lvalue;
	private ListView lv;
	private LauncherAdapter adapter;
	private View view;
	public Context context;

	public LauncherList(Context context, List<LauncherItem> list) {
		super(context);

		initialize(context, list);
	}

	private void initialize(Context context, List<LauncherItem> list) {
		this.context = context;

		lvalue = list;
		LayoutInflater li = LayoutInflater.from(context);
		view = li.inflate(R.layout.file_upload_launcher, null);
		lv = (ListView) view.findViewById(R.id.applauncher_list);
		// A zero cache colour hint makes the list use a transparent hint, so it does not paint an
		// opaque background while scrolling.
		lv.setCacheColorHint(0);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				((FileUploadController) LauncherList.this.context).launcherListDialog
						.dismiss();
				// Entries from this one package open a pick intent on internal image storage
				// instead of their own component; if no activity can handle that intent, the
				// exception is swallowed and nothing launches.
				if ("com.cooliris.media".equals(lvalue.get(position).component
						.getPackageName())) {
					Intent intent = new Intent("android.intent.action.PICK",
							MediaStore.Images.Media.INTERNAL_CONTENT_URI);
					try {
						((FileUploadController) LauncherList.this.context)
								.startActivityForResult(intent, 1);
					} catch (ActivityNotFoundException e) {
					}
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setComponent(lvalue.get(position).component);
					((FileUploadController) LauncherList.this.context)
							.startActivityForResult(intent, 1);
				}
			}

		});
		adapter = new LauncherAdapter(context);
		adapter.setData(lvalue);
		lv.setAdapter(adapter);

		addView(view);
	}

}
