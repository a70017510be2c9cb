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

    /** Also tells onContentUpdated when the cursor's content changes. */
    public BaseCursorAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
    }

    /** Takes the cursor and returns the old one, left open. */
    public Cursor replaceCursor(Cursor cursor) {
        return swapCursor(cursor);
    }

    public void setCursor(Cursor cursor) {
        replaceCursor(cursor);
    }

    @Override
    protected void onContentChanged() {
        onContentUpdated();
    }

    /** The cursor's content changed: the rows are drawn again. */
    protected void onContentUpdated() {
        notifyDataSetChanged();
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
