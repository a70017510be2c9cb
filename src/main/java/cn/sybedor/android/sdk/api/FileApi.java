package cn.sybedor.android.sdk.api;

import java.io.File;

/**
 * Fetching a cloud file or its thumbnail to a local file.
 */
public interface FileApi {
	/**
	 * Downloads path to target; offset -1 loads the whole file, else the bytes from offset on are
	 * appended to target. checkSha1 compares the result with the server's sha1.
	 */
	void download(String path, long offset, File target, boolean checkSha1,
			ProgressListener listener);

	/** Saves a thumbnail of the image at path, at most width x height, to outPath. */
	void getThumbnail(String path, String outPath, int width, int height,
			ProgressListener listener);
}
