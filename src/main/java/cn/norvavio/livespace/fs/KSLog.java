package cn.norvavio.livespace.fs;

import android.util.Log;

/**
 * Debug log of the file-space client.
 */
public class KSLog {
	public static void d(String tag, String msg) {
		Log.d(tag, msg == null ? "null" : msg);
	}
}
