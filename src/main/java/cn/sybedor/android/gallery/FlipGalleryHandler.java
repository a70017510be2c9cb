/*
 * Main-thread handler that turns FlipGallery's position messages into a short toast and a log
 * line: code 3 means only one image, 1 the first image and 2 the last.
 */
package cn.sybedor.android.gallery;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.sybedor.android.logging.Logger;
import cn.norvavio.livespace.R;

class FlipGalleryHandler extends Handler{
    
    final FlipGallery gallery;
    
    FlipGalleryHandler(FlipGallery gallery){
        this.gallery = gallery;
    }
    
    @Override
    public void handleMessage(Message msg) {
        // Every toast uses gallery.getContext(), and an unknown code shows nothing.
        switch (msg.what) {
            case 3:
                Toast.makeText(gallery.getContext(),R.string.message_only_one_image,Toast.LENGTH_SHORT).show();
                Logger.info("FlipGallery", "only one image ");
                break;
            case 1:
                Toast.makeText(gallery.getContext(),R.string.message_first_image,Toast.LENGTH_SHORT).show();
                Logger.info("FlipGallery", "first image ");
                break;
            case 2:
                Toast.makeText(gallery.getContext(),R.string.message_last_image,Toast.LENGTH_SHORT).show();
                Logger.info("FlipGallery", "last image ");
                break;
            default:
                break;
        }
        
    }
}
