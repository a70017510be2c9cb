/*
 * Callback that reports transfer progress as bytes done against a total.
 */
package cn.sybedor.android.sdk.api;

/**
 * Told the bytes done so far of an upload or download (total -1 when unknown).
 */
public interface ProgressListener {
	void onProgress(long current, long total);
}
