/*
 * Checks that a sync broadcast is about the folder the fragment shows, then picks one of three
 * fragment callbacks from the intent's extras.
 */
package cn.sybedor.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.sybedor.android.provider.FileRequest;

import org.apache.http.util.LangUtils;

/** The provider's sync of the current folder: loading (state 0), then done or failed. */
class ContentCallback extends BroadcastReceiver {
    final FileBrowserBaseFragment fragment;

    ContentCallback(FileBrowserBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignored when the fragment is detached or the intent's path differs from the current
        // folder; LangUtils.equals treats two nulls as equal.
        if (!fragment.isAdded()
                || !LangUtils.equals(FileRequest.getPathFromUri(intent.getData()), fragment.getCurrentDir())) {
            return;
        }
        // A missing state reads as -1 and falls to the finished branches, where the error extra's
        // presence alone means failure.
        if (intent.getIntExtra("state", -1) == 0) {
            fragment.onInitGridAdapter();
        } else if (intent.getSerializableExtra("IKscService.ERROR") == null) {
            fragment.onRefreshData();
        } else {
            fragment.onInitListAdapter();
        }
    }
}
