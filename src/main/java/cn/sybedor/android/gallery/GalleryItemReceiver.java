/*
 * Updates GalleryItemActivity's refresh indicator from gallery-item query broadcasts. When a
 * broadcast reports an error, it shows a refresh-failed toast and logs the attached Throwable.
 * Only intents whose URI carries the QUERY_GALLERYITEM parameter with that same value are handled.
 */
package cn.sybedor.android.gallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import cn.sybedor.android.logging.Logger;
import cn.norvavio.livespace.R;

class GalleryItemReceiver extends BroadcastReceiver {

    final GalleryItemActivity activity;
    
    GalleryItemReceiver(GalleryItemActivity activity){
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Uri uri = intent.getData();
        String queryStr = uri.getQueryParameter("QUERY_GALLERYITEM");
        if(!TextUtils.isEmpty(queryStr) && queryStr.equals("QUERY_GALLERYITEM")){
            // The indicator is switched off first, so a missing or unknown state leaves it off;
            // state 0 then turns it back on.
            activity.refreshAction.setRefreshing(false);
            Bundle bundle = intent.getExtras();
            if(bundle.containsKey("state")){
                switch (bundle.getInt("state")) {
                    case 0:
                        activity.refreshAction.setRefreshing(true);
                        break;
                    case 1:
                        activity.refreshAction.setRefreshing(false);
                        if(bundle.containsKey("IKscService.ERROR")){
                            Toast.makeText(activity,R.string.message_refresh_fail,Toast.LENGTH_LONG).show();
                            // The error extra is read as a Serializable and cast to Throwable for
                            // the log entry.
                            Throwable throwable = (Throwable) bundle.getSerializable("IKscService.ERROR");
                            Logger.error(activity.LOG_TAG, "refresh error ",throwable);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
