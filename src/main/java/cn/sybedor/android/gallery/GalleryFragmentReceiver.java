/*
 * Drives GalleryFragment's refresh indicator from gallery query broadcasts. Only intents whose
 * data URI carries the QUERY_GALLERY parameter with that same value are handled. State 0 turns
 * refreshing on, and states 1 and 2 turn it off.
 */
package cn.sybedor.android.gallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

class GalleryFragmentReceiver extends BroadcastReceiver{

    final GalleryFragment fragment;
    
    GalleryFragmentReceiver(GalleryFragment fragment){
        this.fragment = fragment;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Uri uri = intent.getData();
        String queryStr = null;
        // A missing data URI leaves queryStr null, so TextUtils.equals rejects the intent.
        if(uri != null)
            queryStr = uri.getQueryParameter("QUERY_GALLERY");
        if(TextUtils.equals(queryStr,"QUERY_GALLERY")){
            Bundle bundle = intent.getExtras();
            if(bundle.containsKey("state")){
                // Any other state value leaves the indicator unchanged.
                switch (bundle.getInt("state")) {
                    case 0:
                        fragment.actionBar.setRefreshing(true);
                        break;
                    case 1:
                    case 2:
                        fragment.actionBar.setRefreshing(false);
                        if(bundle.containsKey("IKscService.ERROR")){
                        }
                        break;
                    default:
                        break;
                }
            }
            
        }
    }

}
