/*
 * Loads a picture's bitmap into viewData, marking it loading while decoding and successful only
 * when UIViewGenImage returns a non-null bitmap.
 */
package cn.norvavio.livespace.view;

import android.graphics.Bitmap;

public class PictureLoader extends DocumentLoader {
	private Bitmap image;

	public PictureLoader() {
	}

	@Override
	public void load() {
		this.viewData.isLoadingFile = true;
		this.viewData.isSucceeded = false;
		this.finishTime = null;

		image = UIViewGenImage.loadImage(switcher.fileSystem,
				this.viewData.fileID);

		this.viewData.isSucceeded = image != null;
		this.viewData.isLoadingFile = false;
		this.viewData.viewObject = image;
	}

	@Override
	public void terminate() {
		image = null;
		super.terminate();
	}
}
