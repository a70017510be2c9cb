/*
 * A Handler on the creating thread's Looper that keeps its fragment; handleMessage is inherited
 * unchanged.
 */
package cn.sybedor.android.fragment;

import android.os.Handler;

/** The fragment's handler on the UI thread. */
class FlingRunnable extends Handler {
    final FileBrowserBaseFragment fragment;

    FlingRunnable(FileBrowserBaseFragment fragment) {
        this.fragment = fragment;
    }
}
