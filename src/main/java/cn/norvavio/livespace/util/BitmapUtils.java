package cn.norvavio.livespace.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

/**
 * Decodes the cached pictures for the image viewer.
 */
public class BitmapUtils {
	private static final int PREVIEW_SIZE = 256;

	/** The picture scaled down to about the screen's size; null when there is none. */
	public static Bitmap loadBitmap(Context context, String path) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return decode(path, Math.max(dm.widthPixels, dm.heightPixels));
	}

	/** A small copy of the picture; null when there is none. */
	public static Bitmap loadPreviewBitmap(String path) {
		return decode(path, PREVIEW_SIZE);
	}

	private static Bitmap decode(String path, int maxSide) {
		if (path == null)
			return null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		int sample = 1;
		while (maxSide > 0 && Math.max(o.outWidth, o.outHeight) / (sample * 2) >= maxSide)
			sample *= 2;
		o = new BitmapFactory.Options();
		o.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, o);
	}
}
