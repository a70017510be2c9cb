package cn.sybedor.android.filebrowser;

/**
 * Pending icon load for an image view.
 *
 */
public class IconRequest {
	public IconRequest(String path, long mediaId, FileCategory category) {
		this.path = path;
		this.mediaId = mediaId;
		this.category = category;
	}

	public String path;
	/**
	 * 0 means unknown. The loader then looks the id up by path and stores it here.
	 */
	public long mediaId;
	public FileCategory category;
}
