/*
 * Supplies a list view with one horizontal row per launcher entry, an icon followed by its padded
 * name, read from whatever list setData last handed in; the adapter keeps a reference to that list
 * and does not copy it.
 */
package cn.norvavio.livespace.launcher;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class LauncherAdapter extends BaseAdapter {

	private List<LauncherItem> lvalue;
	Context context;

	public LauncherAdapter(Context c) {
		context = c;
	}

	/**
	 * Must be called before the adapter is attached, because getCount reads the list size
	 * directly.
	 */
	public void setData(List<LauncherItem> list) {
		this.lvalue = list;
	}

	public int getCount() {
		return lvalue.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		return composeItem(position);
	}

	public View composeItem(int position) {
		LinearLayout line = new LinearLayout(context);
		line.setOrientation(LinearLayout.HORIZONTAL);
		ImageView iv = new ImageView(context);
		iv.setImageDrawable(lvalue.get(position).icon);
		line.addView(iv);
		TextView textview = new TextView(context);
		textview.setText(lvalue.get(position).name);
		textview.setPadding(10, 5, 0, 0);
		line.addView(textview);
		return line;
	}

}
