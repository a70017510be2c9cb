/*
 * Main-thread handler that drives the progress dialog for deleting images in GalleryItemActivity.
 * Code 1 creates or reuses the dialog, shows it and starts the work through onButtonClick(1001).
 * Codes 3 and 4 update progress from the paths left in pathStack, and code 3 also counts a
 * failure. Codes 5 and 6 close the dialog, end selection mode and show a toast with the number
 * reported as deleted. All of this state lives on the activity.
 */
package cn.sybedor.android.gallery;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.sybedor.widget.OperationProgressDialog;
import cn.norvavio.livespace.R;

class GalleryItemDeleteHandler extends Handler{
    
    final GalleryItemActivity activity;
    
    GalleryItemDeleteHandler(GalleryItemActivity activity){
        this.activity = activity;
    }
    
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // The dialog is built once and kept for later deletions, so its maximum comes from
                // the totalCount at the time it was first created.
                if(activity.actionBar == null){
                    activity.actionBar = new OperationProgressDialog(activity, activity.getString(R.string.message_title_delete),activity.getString(R.string.message_delete_image_start));
                    activity.actionBar.setMax(activity.totalCount);
                }
                activity.actionBar.setCancelable(true);
                // A new cancel listener is attached on each start; cancelling only raises
                // activity.cancelled.
                activity.actionBar.setOnCancelListener(new DeleteCancelListener(this));
                activity.actionBar.show();
                activity.onButtonClick(1001);
                break;
            case 3:
                // Code 3 is a failed deletion.
                activity.failedCount ++;
                if(activity.actionBar != null){
                    // Progress is totalCount minus the paths still on the stack; for example, 10
                    // in total with 4 left shows 6 of 10.
                    int remainCount = activity.totalCount-activity.pathStack.size();
                    activity.actionBar.setProgress(remainCount);
                    String text = activity.getString(R.string.message_delete_image_ongoing,remainCount,activity.totalCount);
                    activity.actionBar.setMessage(text);
                }
                break;
            case 4:
                if(activity.actionBar != null){
                    int remainCount = activity.totalCount-activity.pathStack.size();
                    activity.actionBar.setProgress(remainCount);
                    String text = activity.getString(R.string.message_delete_image_ongoing,remainCount,activity.totalCount);
                    activity.actionBar.setMessage(text);
                }
                break;
            case 5:
                if(activity.actionBar != null)
                    activity.actionBar.dismiss();
                activity.setSelecting(false);
                // Both the paths left and the code-3 failures are subtracted. For example, 10
                // total, 0 left and 7 failed reports 3.
                int remainCount = activity.totalCount - activity.pathStack.size()-activity.failedCount;
                Toast.makeText(activity, activity.getString(R.string.message_file_deleted,remainCount), Toast.LENGTH_LONG).show();
                break;
            case 6:
                if(activity.actionBar != null)
                    activity.actionBar.dismiss();
                activity.setSelecting(false);
                // Gives the same summary as code 5, reusing the remainCount variable declared in
                // that case.
                remainCount = activity.totalCount - activity.pathStack.size()-activity.failedCount;
                Toast.makeText(activity, activity.getString(R.string.message_file_deleted,remainCount), Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }
}
