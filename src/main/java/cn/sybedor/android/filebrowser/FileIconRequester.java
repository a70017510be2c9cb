package cn.sybedor.android.filebrowser;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Used from the UI thread. Keeps the latest request per view, hands loading to a
 * FileIconLoaderThread, and applies results when that thread reports back.
 */
public class FileIconRequester implements  Handler.Callback {
	
	final Context context;
	
	private FileIconCallback callback;
	
	/**
	 * One entry per view. A newer request for the same view replaces the older one.
	 */
	final ConcurrentHashMap<ImageView, IconRequest> pendingViews = new ConcurrentHashMap<ImageView, IconRequest>();
	
	static final int MESSAGE_REQUEST_LOADING = 1;
    static final int MESSAGE_ICONS_LOADED = 2;
	
    /**
     * Loading state and loaded results of file icons (of all kinds), keyed by
     * file path.
     */
    static final ConcurrentHashMap<String, FileIconTask> iconCache
        = new ConcurrentHashMap<String, FileIconTask>();
	
	/**
	 * The thread that runs in the background and loads icons.
	 */
	private FileIconLoaderThread loaderThread;
	private boolean loadPaused;
	/**
	 * Merges repeated scheduleLoad calls into a single MESSAGE_REQUEST_LOADING until handleMessage
	 * clears the flag.
	 */
	private boolean loadScheduled;
	final Handler uiHandler = new Handler(this);
	
	public FileIconRequester(Context context, FileIconCallback callback) {
		this.context = context;
		this.callback = callback;
	}
	
    /**
     * Checks if the corresponding icon is cached and finishes the request
     * if it is. Returns true if the icon was found in cache.
     *
     * @param imageView
     * @param path
     * @param category 
     * @return
     */
    private boolean applyCachedIcon(ImageView imageView, String path, FileCategory category) {
        // Returning false leaves the view pending.
        FileIconTask cachedIcon = iconCache.get(path);
        if (cachedIcon == null) {
        	cachedIcon = FileIconTask.create(category);
        	if (cachedIcon == null) {
        		/** category is not one of : Picture、Video、Apk **/
        		return false;
        	}        	
        	// The task is cached before loading so that the loader thread can find it by path.
        	iconCache.put(path, cachedIcon);
        } else if (cachedIcon.state == FileIconTask.DONE){
        	if (cachedIcon.isResultEmpty()){
        		return true;
        	}
        	
        	// 缓存中已经存在该图片不需要再去加载
        	if (cachedIcon.loadInto(imageView)) {
        		return true;
        	}
        }
        // Any task not settled here is set to NEW so the next loader pass picks it up. This covers
        // new, loading, and done without a usable result.
        cachedIcon.state = FileIconTask.NEW;
        return false;
    }
	
    /**
     * Schedules loading of the pending icon requests.
     */
    private void scheduleLoad() {
        if (!loadScheduled) {
            loadScheduled = true;
            uiHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }

    /**
     * Processes requests on the main thread.
     */
    private void dispatchPendingViews() {
        // Process the backlog of icon requests
        Iterator<ImageView> iterator = pendingViews.keySet().iterator();
        // Runs on the UI thread after a loader pass. Views whose icon was settled from cache are
        // removed and the rest stay queued.
        while (iterator.hasNext()) {
            ImageView view = iterator.next();
            IconRequest request = pendingViews.get(view);

            // Check to see if this item has a cached icon
            boolean imageApplied = applyCachedIcon(view, request.path, request.category);
            if (imageApplied) {
            	// This is effective when set image from cache
            	// For other case, the imageView should be cleared when we first add it into queue
                iterator.remove();
                callback.clearIcon(view);
            }
        }
        // Requests still unsettled start another loading round.
        if (!pendingViews.isEmpty()) {
            scheduleLoad();
        }
    }
	
	/**
	 * Returns the id of the given file in the MediaStore database, or 0 if
	 * it is not found.
	 */
	public long queryMediaId(String data, boolean isVideo) {
		// Matches the exact DATA path on the external volume and takes the first row's _ID.
		// Returns 0 if no row matches or no cursor comes back.
		Uri baseUri = isVideo ? MediaStore.Video.Media
				.getContentUri("external") : MediaStore.Images.Media
				.getContentUri("external");
		String[] selectionArgs = new String[] { data };
		String[] columns = new String[] { BaseColumns._ID, MediaStore.MediaColumns.DATA };
		final String where = MediaStore.MediaColumns.DATA + "=?";
		final long result;
		Cursor cursor = context.getContentResolver().query(baseUri, columns,
				where, selectionArgs, null);
		if (cursor != null) {
			result = cursor.moveToNext() ? cursor.getLong(0) : 0;
			cursor.close();
		} else {
			result = 0;
		}
		return result;
	}
    
    public void cancelLoad(ImageView imageView) {
    	pendingViews.remove(imageView);
    }
	
    /**
     * load icon for given filePath. called by file list cell
     * @param imageView
     * @param path
     * @param mediaId
     * @param category
     * @return
     */
	public boolean requestIcon(ImageView imageView, String path, long mediaId,
			FileCategory category) {
		// True means the cache settled the request, so any queued request for this view is
		// dropped.
		boolean icon = applyCachedIcon(imageView, path, category);
		if (icon) {
			// 数据加载完成，删除pendingQueue即使改path已经在pengdingview里面
			pendingViews.remove(imageView);
		} else {
			IconRequest request = new IconRequest(path, mediaId, category);
			// 当前request比之前的优先级高，put会替换之前的view对应request
			pendingViews.put(imageView, request);
			if (!loadPaused) {
				scheduleLoad();
			}
		}
		return icon;
	}

	/**
	 * Called when the screen goes away: drops the queued requests and quits the loader thread.
	 */
	public void stop() {
		pendingViews.clear();
		uiHandler.removeMessages(MESSAGE_REQUEST_LOADING);
		loadScheduled = false;
		if (loaderThread != null) {
			loaderThread.quit();
			loaderThread = null;
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_REQUEST_LOADING: {
                // Cleared first so that requests arriving during this round can schedule the next
                // one.
                loadScheduled = false;
                if (!loadPaused) {
                    // The loader thread is started once and reused for all later rounds, until stop.
                    if (loaderThread == null) {
                        loaderThread = new FileIconLoaderThread(this);
                        loaderThread.start();
                    }

                    loaderThread.enqueue();
                }
                break;
            }

            case MESSAGE_ICONS_LOADED: {
                if (!loadPaused) {
                    // Skipped while paused. Pending views stay queued.
                    dispatchPendingViews();
                }
                break;
            }

            default:
                return false;
        }
        return true;
	}
}
