/*
 * bindView reads each cursor row through TransItem and fills a recycled view. The fragment sets
 * busy while scrolling, which skips the progress bar, and clearing busy rebinds every visible row.
 */
package cn.sybedor.android.transport;

import android.content.Context;
import android.database.Cursor;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sybedor.android.provider.TransItem;
import cn.norvavio.livespace.R;

/**
 * Rows of transfer tasks: name, progress, sizes and state, and a menu button that hands the task
 * to the fragment. While the list scrolls, rows only get their text.
 */
class TransAdapter extends CursorAdapter {

	private final TransportFragment listener;
	private boolean busy;

	TransAdapter(Context context, Cursor cursor, TransportFragment listener) {
		super(context, cursor, 0);
		this.listener = listener;
	}

	/**
	 * Only the step from busy to idle refreshes, so progress bars left stale during a scroll are
	 * redrawn; setting busy, or the same value again, does nothing more.
	 */
	void setBusy(boolean busy) {
		boolean wasBusy = this.busy;
		this.busy = busy;
		if (wasBusy && !busy) {
			notifyDataSetChanged();
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.trans_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final TransItem item = new TransItem(cursor);
		((TextView) view.findViewById(R.id.trans_item_name)).setText(item.getName());
		long total = item.getLong(TransItem.TOTAL_SIZE);
		long current = item.getLong(TransItem.CUR_SIZE);
		((TextView) view.findViewById(R.id.trans_item_info)).setText(
				Formatter.formatShortFileSize(context, current) + "/"
				+ Formatter.formatShortFileSize(context, total) + "  "
				+ context.getString(stateText(item.getState())));
		if (!busy) {
			ProgressBar progress = (ProgressBar) view.findViewById(R.id.trans_item_progress);
			progress.setMax(100);
			// Percentage in long arithmetic before the cast: 750 of 3,000 gives 25; a total of 0
			// or less shows 0 instead of dividing by zero.
			progress.setProgress(total > 0 ? (int) (current * 100 / total) : 0);
		}
		// Set anew on every bind because a recycled view may now show another row, and the
		// fragment must get this row's item.
		view.findViewById(R.id.trans_item_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onItemMenuClick(v, item);
			}
		});
	}

	private static int stateText(int state) {
		switch (state) {
		case TransItem.STATE_RUNNING:
			return R.string.running_task;
		case TransItem.STATE_PAUSED:
			return R.string.trans_state_paused;
		case TransItem.STATE_SUCCESS:
			return R.string.finished_task;
		case TransItem.STATE_FAIL:
			return R.string.trans_failed;
		// Every other state, including STATE_WAITING, shows the waiting text.
		default:
			return R.string.trans_state_waiting;
		}
	}
}
