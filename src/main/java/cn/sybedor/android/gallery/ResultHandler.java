/*
 * Turns background results, chosen by message code, into steps on the image viewer, on the looper
 * the handler was created for. Most codes hide the loading indicator, failures also show a short
 * toast, and unknown codes are ignored.
 */
package cn.sybedor.android.gallery;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.norvavio.livespace.R;

/** Results for the viewer: 1/2 delete done (the folder read again)/failed, 3/4 link done/failed, 5 download ended. */
class ResultHandler extends Handler {
    final ImageViewActivity activity;

    ResultHandler(ImageViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0x1:
                activity.dismissLoading();
                Toast.makeText(activity, R.string.message_delete_end, Toast.LENGTH_SHORT).show();
                // Deleting the last picture leaves nothing to show, so the viewer closes.
                // Otherwise loader 0 restarts with the activity as its callbacks, which reads the
                // folder again.
                if (activity.adapter.getCount() <= 1) {
                    activity.finish();
                } else {
                    activity.getSupportLoaderManager().restartLoader(0, null, activity);
                }
                break;
            case 0x2:
                activity.dismissLoading();
                Toast.makeText(activity, R.string.message_delete_fail, Toast.LENGTH_SHORT).show();
                break;
            case 0x3:
                activity.dismissLoading();
                break;
            case 0x4:
                activity.dismissLoading();
                Toast.makeText(activity, R.string.message_sharelink_fail, Toast.LENGTH_SHORT).show();
                break;
            case 0x5:
                // Code 5 hides nothing; it passes the current file on to operation 1003.
                activity.performOperation(1003, new Object[]{activity.currentFile});
                break;
            default:
                break;
        }
    }
}
