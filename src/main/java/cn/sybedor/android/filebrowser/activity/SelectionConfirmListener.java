/*
 * Sends the selected paths to operation 1000 when there is at least one, then closes the browser
 * either way, so confirming an empty selection simply finishes.
 */
package cn.sybedor.android.filebrowser.activity;

import android.view.View;

/*package*/ class SelectionConfirmListener implements View.OnClickListener {
    final LocalFileBrowserActivity activity;
    /*package*/ SelectionConfirmListener(LocalFileBrowserActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        String paths[] = activity.getSelectedPaths();
        if (paths != null && paths.length > 0) {
            activity.performOperation(1000, new Object[] {paths});
        }
        activity.finish();
    }
}
