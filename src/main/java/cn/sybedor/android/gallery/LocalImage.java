/*
 * Lazily decoded bitmap for a local image file, paired with the key it was requested under.
 * getBitmap decodes the file on the first call, or again after recycle. It uses one BitmapDecoder
 * shared by all instances and created from the first instance's context.
 */
package cn.sybedor.android.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import cn.sybedor.service.BitmapDecoder;

import java.io.File;

public class LocalImage {
    private static BitmapDecoder bitmapLoader;
    private String path;
    private String key;
    private Context context;

    private Bitmap bitmap;

    public LocalImage(String path, String key, Context context) {
        this.path = path;
        this.key = key;
        this.context = context;
        if (bitmapLoader == null) {
            bitmapLoader = new BitmapDecoder(context);
        }
    }

    public synchronized Bitmap getBitmap() {
        // A recycled bitmap counts as missing and is decoded again; with a null path, whatever is
        // held is returned, possibly null.
        if (bitmap == null || bitmap.isRecycled()) {
            if (path != null) {
                File file = new File(path);
                bitmap = bitmapLoader.decode(file, -1, -1, ImageView.ScaleType.FIT_CENTER);
                Log.d("LocalImage", "loadBitmap " + bitmap);
            }
        }
        return bitmap;
    }

    public String getKey() {
        return key;
    }
    
    public String getPath(){
        return path;
    }


    public void recycle() {
        if (bitmap != null && !bitmap.isRecycled()) {
            Log.d("LocalImage", "recycle " + bitmap);
            bitmap.recycle();
            bitmap = null;
        }
    }
}
