/*
 * Decodes an image file into a Bitmap, scaled down by a power-of-two sample size chosen from a
 * target size. The target defaults to the screen's pixel size, which is read once at construction.
 * A first pass reads only the bounds and a second pass decodes; one out-of-memory failure is
 * retried at double the sample.
 */
package cn.sybedor.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.File;

/**
 * Decodes image files at about the size asked for; -1 asks for the screen's size. The file is
 * sampled down by powers of two, and once more after running out of memory.
 */
public class BitmapDecoder {

    private final int screenWidth;
    private final int screenHeight;

    public BitmapDecoder(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * The bitmap, or null when the file can't be read or decoded; it stays at least the size
     * asked for in both directions.
     */
    public Bitmap decode(File file, int reqWidth, int reqHeight, ImageView.ScaleType scaleType) {
        if (file == null || !file.isFile()) {
            return null;
        }
        // Zero or negative sizes, such as -1, fall back to the screen's width or height.
        int width = reqWidth > 0 ? reqWidth : screenWidth;
        int height = reqHeight > 0 ? reqHeight : screenHeight;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Reads the bounds only, so no pixels are allocated; outWidth and outHeight stay
        // non-positive for a file that can't be decoded.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // The sample doubles while the next one still keeps both sides at or above the target. For
        // a 4000x3000 image and a 1000x700 target, samples 2 and 4 pass (4 gives 1000x750), but 8
        // would give 500 wide, so the sample ends at 4.
        while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        // At most two decodes are made: one at sample, then one at twice sample after an
        // OutOfMemoryError. A null result from decodeFile is returned as it is, without a retry.
        for (int tries = 0; tries < 2; tries++, sample *= 2) {
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = sample;
            try {
                return BitmapFactory.decodeFile(file.getPath(), decode);
            } catch (OutOfMemoryError e) {
                // try again at half the size
            }
        }
        return null;
    }
}
