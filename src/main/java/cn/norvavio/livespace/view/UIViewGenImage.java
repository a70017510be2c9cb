/*
 * Static helpers that resolve a file ID to a local path through DmFileSystem and decode it with
 * BitmapUtils, either in full or as a preview.
 */
package cn.norvavio.livespace.view;

import android.graphics.Bitmap;

import cn.norvavio.livespace.fs.DmFileSystem;
import cn.norvavio.livespace.util.BitmapUtils;

public class UIViewGenImage {
	/**
	 * Loads the image stored locally for the given file ID.<br>
	 */
	public static Bitmap loadImage(DmFileSystem fsSystem, String imageID) {
		Bitmap newImage;
		String localImageFileURL = fsSystem.getLocalFileURL(imageID);
		newImage = BitmapUtils.loadBitmap(fsSystem.context, localImageFileURL);
		return newImage;
	}

	public static Bitmap loadPreviewImage(DmFileSystem fsSystem, String imageID) {
		Bitmap previewBitmap = null;
		String localImageFileURL = fsSystem.getLocalFileURL(imageID);
		// A null local path returns null without decoding, whereas loadImage hands the path to
		// BitmapUtils unchecked.
		if (localImageFileURL == null)
			previewBitmap = null;
		else {
			previewBitmap = BitmapUtils.loadPreviewBitmap(localImageFileURL);
		}
		return previewBitmap;
	}
}
