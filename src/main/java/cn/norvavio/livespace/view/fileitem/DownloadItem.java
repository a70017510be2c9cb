/*
 * Adds a downloaded flag to the file record and keeps it in the same preferences as the base
 * fields. The flag is written as the text "TRUE" or "FALSE" before the base fields are saved, and
 * read back before them on load.
 */
package cn.norvavio.livespace.view.fileitem;

import android.content.SharedPreferences;

public class DownloadItem extends FileItem
{
	
	public static final String KEY_DOWNLOADED = "downLoaded";
	
	private boolean downloaded = false;

	@Override
	public void persistSave(SharedPreferences prefers) {
		String downLoadValueString;
		if(downloaded)
			downLoadValueString = "TRUE";
		else
			downLoadValueString = "FALSE";
		
		SharedPreferences.Editor editor = prefers.edit();
		editor.putString(KEY_DOWNLOADED, downLoadValueString);
		editor.commit();
		
		super.persistSave(prefers);
	}
	
	@Override
	public void persistLoad(SharedPreferences prefers) {
		// A missing key gives "", so anything but exactly "TRUE" restores the flag as false.
		String retrieveString = prefers.getString(KEY_DOWNLOADED, "");
		
		downloaded = (retrieveString != null && retrieveString.equals("TRUE"));
		
		super.persistLoad(prefers);
	}
	
	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}
	
	
	
}
