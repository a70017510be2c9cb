/*
 * While the storage root list is open, a touch on the file list closes it and is consumed so the
 * list does not react; otherwise the touch passes through.
 */
package cn.sybedor.android.filebrowser.activity;

import android.view.MotionEvent;
import android.view.View;

/*package*/ class FileListTouchListener implements View.OnTouchListener {
    final LocalFileBrowserActivity activity;
    /*package*/ FileListTouchListener(LocalFileBrowserActivity activity) {
        this.activity = activity;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (activity.sdcardScrollView.getVisibility() == View.VISIBLE) {
            activity.hideSdcardList();
            return true;
        } else {
            return false;
        }
    }
}
