/*
 * Dialog button listener that forwards any press to GalleryItemActivity.onButtonClick with code
 * 1000 and leaves the action to the activity.
 */
package cn.sybedor.android.gallery;

import android.content.DialogInterface;

class GalleryItemConfirmListener implements DialogInterface.OnClickListener{

    final GalleryItemActivity activity;
    
    GalleryItemConfirmListener(GalleryItemActivity activity){
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.onButtonClick(1000);
    }

}
