/*
 * Extends the throttled cursor loader so that a missing URI short-circuits to a null cursor, and
 * keeps each loaded cursor's extras for getExtraInfo.
 */
package cn.sybedor.android.filebrowser;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import cn.sybedor.android.provider.FileRequest;
import cn.sybedor.android.throttle.ThrottledCursorLoader;

/**
 * Loads one query of the file provider, and again when the provider's rows change; without a URI
 * (nothing asked yet) it loads nothing. The extra info is what the provider handed along with the
 * rows.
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
        // Reset on every load, so after a null cursor getExtraInfo returns null rather than the
        // previous rows' extras.
        extraInfo = cursor == null ? null : cursor.getExtras();
        // Only a cursor lacking a notification URI gets one, built by FileRequest from the
        // loader's URI and this cursor, so the loader reloads when that URI is notified.
        if (cursor != null && cursor.getNotificationUri() == null) {
            // The provider watches only for callers in another process; in this one the screen
            // asks for the same notice itself.
            cursor.setNotificationUri(getContext().getContentResolver(),
                    new FileRequest(getUri()).getResultUri(getContext().getContentResolver(), cursor));
        }
        return cursor;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }
}
