package cn.sybedor.android.filebrowser;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import cn.sybedor.android.throttle.ThrottledCursorLoader;

/**
 * Loads one query of the file provider; without a URI (nothing asked yet) it loads nothing. The
 * extra info is what the provider handed along with the rows.
 */
public class FileListCursor extends ThrottledCursorLoader {
    private Bundle extraInfo;

    public FileListCursor(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor loadInBackground() {
        if (getUri() == null) {
            return null;
        }
        Cursor cursor = super.loadInBackground();
        extraInfo = cursor == null ? null : cursor.getExtras();
        return cursor;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }
}
