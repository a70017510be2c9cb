/*
 * Loads the current category's files into the activity's shared list in the background. The
 * constructor records the category on the activity, onPreExecute shows a loading message,
 * doInBackground replaces fileList, and onPostExecute refreshes the list and adapter on the UI
 * thread.
 */
package cn.sybedor.android.filebrowser.activity;

import android.os.AsyncTask;

import cn.sybedor.android.filebrowser.FileCategory;
import cn.sybedor.android.logging.Logger;
import cn.norvavio.livespace.R;

import java.io.File;
import java.util.ArrayList;

/*package*/ class CategoryLoadTask extends AsyncTask<Void, Void, Boolean> {
    final LocalFileBrowserActivity activity;
    public CategoryLoadTask(LocalFileBrowserActivity activity, FileCategory category) {
        super();
        this.activity = activity;
        // Set at construction, so currentCategory changes as soon as the task is built, before
        // execute runs.
        activity.currentCategory = category;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.showLoading(R.string.loading);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            ArrayList<File> result = activity.browserHelper.loadFiles(
                    activity.currentCategory,
                    activity.uploadFilter, null, activity.externalRoot);
            // If loadFiles throws, these lines are skipped, fileList keeps its previous contents
            // and the error is only logged.
            activity.fileList.clear();
            activity.fileList.addAll(result);
        } catch (Exception e) {
            Logger.e("LocalFileBrowserActivity", "load category failed", e);
        }
        return true;
    }
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        activity.refreshList();
        activity.fileAdapter.notifyDataSetChanged();
    }
}
