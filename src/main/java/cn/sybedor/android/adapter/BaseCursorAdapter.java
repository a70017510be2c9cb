package cn.sybedor.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

/** A cursor adapter whose cursor belongs to a loader: replacing it never closes the old one. */
public abstract class BaseCursorAdapter extends CursorAdapter {

    public BaseCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    public void replaceCursor(Cursor cursor) {
        swapCursor(cursor);
    }

    protected abstract View createView(Context context, Cursor cursor, ViewGroup parent);

    protected abstract void bindItemView(View view, Context context, Cursor cursor);

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return createView(context, cursor, parent);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        bindItemView(view, context, cursor);
    }
}
