/*
 * Dialog button listener that ends selection mode on the owning GalleryItemActivity, whichever
 * button was pressed.
 */
package cn.sybedor.android.gallery;

import android.content.DialogInterface;

class GalleryItemCancelListener implements DialogInterface.OnClickListener{

    final GalleryItemActivity activity;
    
    GalleryItemCancelListener(GalleryItemActivity activity){
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.setSelecting(false);
    }

}
