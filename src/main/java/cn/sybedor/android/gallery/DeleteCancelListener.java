/*
 * When the delete progress dialog is cancelled, this sets the activity's cancelled flag, reached
 * through the delete handler that created the listener.
 */
package cn.sybedor.android.gallery;

import android.content.DialogInterface;

class DeleteCancelListener implements DialogInterface.OnCancelListener{

    final GalleryItemDeleteHandler handler;
    
    DeleteCancelListener(GalleryItemDeleteHandler handler){
        this.handler = handler;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        handler.activity.cancelled = true;
    }

}
