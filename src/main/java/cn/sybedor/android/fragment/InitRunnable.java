/*
 * Runs on a worker thread and stores the account in prefsName before anything else. It then posts
 * performOperation(1000) to the UI handler, so that call always finds prefsName already set.
 */
package cn.sybedor.android.fragment;

import cn.sybedor.service.Task;

/** Once the service is bound: the account names the fragment's preferences; then action 1000. */
class InitRunnable extends Task {
    final FileBrowserBaseFragment fragment;

    InitRunnable(FileBrowserBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.prefsName = serviceHolder.getAccount();
        fragment.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                fragment.performOperation(1000);
            }
        });
    }
}
