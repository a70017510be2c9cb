package cn.sybedor.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.IThumbService;
import cn.sybedor.android.service.aidl.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thumbnails of cloud images by sha1 and size: a memory cache, filled through the thumb service.
 * A load that isn't cached asks the service for the thumbnail file, decodes it at about the size
 * asked for, and tells every callback that asked for it meanwhile on the main thread.
 */
public class ImageLoader {

    private final Context mContext;
    private final LruCache<String, Drawable> mCache = new LruCache<String, Drawable>(64);
    private final Map<String, List<ImageLoadCallback>> mPending =
            new HashMap<String, List<ImageLoadCallback>>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile IThumbService mThumbService;

    public ImageLoader(Context context) {
        mContext = context;
    }

    /**
     * The service loads go through; until it is set only cached images are given.
     */
    public void setThumbService(IThumbService service) {
        mThumbService = service;
    }

    private static String cacheKey(String key, int width, int height) {
        return key + "_" + width + "_" + height;
    }

    /**
     * The cached image, or null; nothing is loaded.
     */
    public Drawable getDrawable(String key, int width, int height, ImageView.ScaleType scaleType) {
        return key == null ? null : mCache.get(cacheKey(key, width, height));
    }

    /**
     * The cached image; else null, and the image of the cloud file path of account userId is
     * loaded, after which callback is told (key, the thumbnail's path, true).
     */
    public Drawable loadDrawable(final String sha1, final int width, final int height,
            ImageView.ScaleType scaleType, String userId, String path,
            final ImageLoadCallback callback) {
        Drawable cached = getDrawable(sha1, width, height, scaleType);
        IThumbService service = mThumbService;
        if (cached != null || sha1 == null || service == null)
            return cached;
        final String cacheKey = cacheKey(sha1, width, height);
        synchronized (mPending) {
            List<ImageLoadCallback> waiting = mPending.get(cacheKey);
            boolean loading = waiting != null;
            if (!loading) {
                waiting = new ArrayList<ImageLoadCallback>();
                mPending.put(cacheKey, waiting);
            }
            if (callback != null)
                waiting.add(callback);
            if (loading)
                return null;
        }
        try {
            service.loadThumb(userId, path, sha1, width, height, null, new ICallback.Stub() {
                @Override
                public void done(Result result) {
                    final List<ImageLoadCallback> waiting;
                    synchronized (mPending) {
                        waiting = mPending.remove(cacheKey);
                    }
                    final String file = result == null ? null
                            : result.getBundle().getString("IFileInfoService.PATH");
                    if (TextUtils.isEmpty(file))
                        return;
                    Bitmap bitmap = decode(file, width, height);
                    if (bitmap == null)
                        return;
                    mCache.put(cacheKey, new BitmapDrawable(mContext.getResources(), bitmap));
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (ImageLoadCallback waiter : waiting)
                                waiter.onImageLoaded(sha1, file, true);
                        }
                    });
                }
            });
        } catch (RemoteException e) {
            synchronized (mPending) {
                mPending.remove(cacheKey);
            }
        }
        return null;
    }

    /**
     * Decodes the file, halving its size while it stays at least width x height.
     */
    private static Bitmap decode(String file, int width, int height) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, opts);
        int sample = 1;
        while (width > 0 && height > 0 && opts.outWidth / (sample * 2) >= width
                && opts.outHeight / (sample * 2) >= height)
            sample *= 2;
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        try {
            return BitmapFactory.decodeFile(file, opts);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
