package cn.sybedor.android.utils;

/**
 * Told on the main thread that the image of key (a sha1) has been loaded from path.
 */
public interface ImageLoadCallback {
    void onImageLoaded(String key, String path, boolean needScale);
}
