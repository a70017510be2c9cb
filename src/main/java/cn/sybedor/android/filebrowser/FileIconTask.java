package cn.sybedor.android.filebrowser;

import android.widget.ImageView;

/**
 * Per-path cache entry. Its state is read and written by both the UI thread and the loader thread.
 */
abstract class FileIconTask {

	/**
	 * Current loading state: NEW, LOADING or DONE.
	 */
	int state = NEW;

	/**
	 * The initial state. Nothing is known about the icon yet.
	 */
	static final int NEW = 0;

	/**
	 * The intermediate state indicating that the background thread is loading
	 * the icon.
	 */
	static final int LOADING = 1;

	/**
	 * The final state. Indicates that loading of the icon has finished.
	 */
	static final int DONE = 2;

	/**
	 * Called on the loader thread with the loaded icon.
	 */
	public abstract void setResult(Object result);

	public abstract boolean isResultEmpty();

	/**
	 * Applies the loaded icon to the given view.
	 * 
	 * @param imageView
	 * @return true if the icon was applied
	 */
	public abstract boolean loadInto(ImageView imageView);

	/**
	 * Returns null for any category other than Apk, Picture or Video. Callers treat null as no
	 * thumbnail.
	 */
	public static FileIconTask create(FileCategory category) {
		FileIconTask fileIcon = null;
		switch (category) {
		case Apk:
			fileIcon = new ApkIconTask();
			break;
		case Picture:
		case Video:
			fileIcon = new ImageIconTask();
			break;
		}
		return fileIcon;
	}
}
