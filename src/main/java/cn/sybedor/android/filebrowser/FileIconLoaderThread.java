package cn.sybedor.android.filebrowser;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;

import cn.sybedor.android.logging.Logger;
import cn.sybedor.android.utils.StorageUtils;

/**
 * Background thread that loads the NEW cached tasks of pending requests and tells the requester's
 * UI handler when each pass ends.
 */
class FileIconLoaderThread extends HandlerThread implements Handler.Callback {
	
	final FileIconRequester owner;

    /**
     * A message handler associated with the thread.
     */
    private Handler handler;
	
	public FileIconLoaderThread(FileIconRequester owner){
		super("FileIconLoader");
		this.owner = owner;
	}

    /**
     * Loads the micro thumbnail of the given image from {@link MediaStore}.
     */
    private Bitmap loadImageThumb(long id) {
		return MediaStore.Images.Thumbnails.getThumbnail(owner.context
				.getContentResolver(), id,
				MediaStore.Images.Thumbnails.MICRO_KIND, null);
    }

    /**
     * Loads the micro thumbnail of the given video from {@link MediaStore}.
     */
    private Bitmap loadVideoThumb(long id) {
		return MediaStore.Video.Thumbnails.getThumbnail(owner.context
				.getContentResolver(), id,
				MediaStore.Images.Thumbnails.MICRO_KIND, null);
    }
	
	public void enqueue() {
        if (handler == null) {
            // getLooper waits until the thread has started, so start must run before the first
            // enqueue.
            handler = new Handler(getLooper(), this);
        }
        
        handler.sendEmptyMessage(0);
	}

	@Override
	public boolean handleMessage(Message msg) {
    	// Walks a live view of the concurrent map. Requests added or replaced during the pass may
    	// or may not be seen.
    	for(IconRequest request :owner.pendingViews.values()) {
    		FileIconTask task = FileIconRequester.iconCache.get(request.path);
    		// Only NEW tasks are loaded, so a path shared by several views loads once per pass.
    		if (task != null && task.state == FileIconTask.NEW) {
    			task.state = FileIconTask.LOADING;
    			switch (request.category) {
    			case Apk: {
    				task.setResult(StorageUtils.getApkIcon(owner.context, request.path));
    				break;
    			}
    			
    			case Picture:
    			case Video: {
    				boolean isVideo = (request.category == FileCategory.Video);    				
    				if (request.mediaId == 0) {
    					// the media id was not known when the request was made
    					request.mediaId = owner.queryMediaId(request.path, isVideo);
    				}    					
    				// The thumbnail lookup still runs with an id of 0, and its result may be null.
    				if (request.mediaId == 0) {
    					// did not find it in mediastore?
    					Logger.e("FileIconLoader", "Fail to get dababase id for:"+request.path);
    				}
					Bitmap bitmap = isVideo ? loadVideoThumb(request.mediaId)
							: loadImageThumb(request.mediaId);
    				
    				task.setResult(bitmap);
    				break;
    			}
    			
    			default:
    				// ignore
    				break;
    			}
				// Set even when loading produced null, so the path is not loaded again in this
				// pass.
				task.state = FileIconTask.DONE;
				FileIconRequester.iconCache.put(request.path, task);
    		}
    	}

        // Send a message to the UI thread to apply the newly loaded icons.
    	owner.uiHandler.sendEmptyMessage(FileIconRequester.MESSAGE_ICONS_LOADED);
		return true;
	}
}
