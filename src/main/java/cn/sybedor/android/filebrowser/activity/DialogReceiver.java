/*
 * Turns load-state broadcasts for the dialog's current path into handler messages: state 0 posts
 * code 3, and any other state posts 4 without an error extra or 5 with one.
 */
package cn.sybedor.android.filebrowser.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.sybedor.android.provider.FileRequest;

import org.apache.http.util.LangUtils;

/*package*/ class DialogReceiver extends BroadcastReceiver {
    final FileBrowserDialogActivity activity;
    DialogReceiver(FileBrowserDialogActivity activity) {
        super();
        this.activity = activity;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts about any other path are ignored, and a missing "state" extra reads as -1 and
        // falls to the default branch.
        if (!LangUtils.equals(FileRequest.getPathFromUri(intent.getData()), activity.currentPath))
            return;
        int state = intent.getIntExtra("state", -1);
        switch (state) {
        case 0:
            // Removing pending messages of the same code first keeps at most one of them queued,
            // so a burst of broadcasts yields a single update.
            activity.handler.removeMessages(3);
            activity.handler.sendEmptyMessage(3);
            break;
        default:
            if (intent.getSerializableExtra("IKscService.ERROR") == null) {
                activity.handler.removeMessages(4);
                activity.handler.sendEmptyMessage(4);
            } else {
                activity.handler.removeMessages(5);
                activity.handler.sendEmptyMessage(5);
            }
            break;
        }
    }
}
