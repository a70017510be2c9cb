/*
 * Background task that resolves a gallery path to a full local path through the local file
 * service. It then installs that path as GalleryAdapter's current image and reports it to the
 * adapter's listener.
 */
package cn.sybedor.android.gallery;

import android.os.RemoteException;
import android.text.TextUtils;

import cn.sybedor.android.FileBrowserHost;
import cn.sybedor.android.service.aidl.ILocalFileService;
import cn.sybedor.service.Task;

class LocalImageLoadTask extends Task{
    
    final GalleryAdapter owner;
    final String path;
    final String key;
    
    LocalImageLoadTask(GalleryAdapter owner,String path,String key){
        this.owner = owner;
        this.path = path;
        this.key = key;
    }
    
    @Override
    public void execute() {
        ILocalFileService service = FileBrowserHost.getLocalFileService();
        String userId = owner.activity.getUserId();
        try {
            String fullPath = service.getInfo(userId, path).getPath();
            if(!TextUtils.isEmpty(fullPath)){
                // keep only the current and the previous image in memory
                if(GalleryAdapter.previousImage!=null)
                    GalleryAdapter.previousImage.recycle();
                // Because the shift happens after the recycle, the image shown just before stays
                // usable while the new one is created.
                GalleryAdapter.previousImage = GalleryAdapter.currentImage;
                GalleryAdapter.currentImage = new LocalImage(fullPath,key,owner.activity);
                owner.listener.onImageLoaded(key, fullPath, true);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
