/*
 * Handles a click on a storage root entry. When the root differs from the current one, it becomes
 * the activity's external root, the header takes its name, and the current category is reloaded
 * from it; the root list is hidden on every click.
 */
package cn.sybedor.android.filebrowser.activity;

import android.view.View;

import cn.sybedor.android.filebrowser.FileCategory;

import java.io.File;

/*package*/ class CategoryClickListener implements View.OnClickListener {
    final LocalFileBrowserActivity activity;
    final File directory;
    /*package*/ CategoryClickListener(LocalFileBrowserActivity activity, File dir) {
        this.activity = activity;
        this.directory = dir;
    }
    @Override
    public void onClick(View v) {
        // sdcard root directory clicked
        if (!directory.equals(activity.externalRoot)) {
            activity.externalRoot = directory;
            activity.sdcardTitle.setText(directory.getName());
            // In the All category the browser moves to the root itself, then adjusts the upload or
            // backup controls; download mode needs neither.
            if (activity.currentCategory == FileCategory.All) {
                activity.navigateTo(activity.externalRoot);
                if (activity.actionType.equals(ActionType.ACTION_UPLOAD)) {
                    activity.switchMode(false, true);
                } else if (activity.actionType.equals(ActionType.ACTION_BACKUP)) {
                    activity.updateSdcardTitleVisibility(true);
                }
            } else 
            
            if (activity.currentCategory == FileCategory.Music || activity.currentCategory == FileCategory.Picture || activity.currentCategory == FileCategory.Video) {
                activity.loadCategory(activity.currentCategory, false);
            } else {
                activity.loadCategory(activity.currentCategory, true);
            }
        }
        activity.hideSdcardList();
    }
}
