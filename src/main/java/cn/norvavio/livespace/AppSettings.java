/*
 * Keeps the app's tunable limits and flags as fields and mirrors them in SharedPreferences. The
 * constructor applies the defaults from reset. persistLoad reads each value under a key named
 * after its field, falling back to the same numbers reset uses. persistSave writes every value in
 * one editor commit. The reload parents array is stored as a single string, merged with "," on
 * save and split on "," on load through StringUtil. Flags are ints rather than booleans, with 0 as
 * the default.
 */
package cn.norvavio.livespace;

import android.content.SharedPreferences;

import cn.norvavio.livespace.util.StringUtil;

public class AppSettings {

	protected int maxDownloadingFiles;
	protected int isForceOffline;
	protected String[] reloadFileListFileParents;
	protected String reloadFileListFileID;
	protected int isInternetOnDemand;
	protected int maxItemsInViewBuffer;
	protected int maxItemsInDownloadList;
	protected int maxItemsInHistoryList;
	public AppSettings() {
		reset();
	}
	
	/**
	 * These defaults must match the fallbacks in persistLoad, so a fresh install loads the same
	 * values a reset gives.
	 */
	public void reset() {
		
		maxDownloadingFiles  = 200;
		maxItemsInDownloadList = 10;
		maxItemsInHistoryList = 10;
		maxItemsInViewBuffer = 6;
		isInternetOnDemand = 0;
		isForceOffline = 0;
		reloadFileListFileID = null;
		
	}
	
	public void persistLoad(SharedPreferences prefers) {
		
		maxDownloadingFiles	= prefers.getInt("maxDownloadingFiles", 200);
		maxItemsInDownloadList = prefers.getInt("maxItemsInDownloadList", 10);
		maxItemsInHistoryList = prefers.getInt("maxItemsInHistoryList", 10);
		maxItemsInViewBuffer = prefers.getInt("maxItemsInViewBuffer", 6);
		isInternetOnDemand = prefers.getInt("isInternetOnDemand", 0);
		isForceOffline = prefers.getInt("isForceOffline", 0);
		reloadFileListFileID = prefers.getString("reloadFileListFileID", null);
		// The parents are kept as one comma-joined string, so the "," separator here must match
		// the one passed to mergeString in persistSave.
		reloadFileListFileParents = StringUtil.splitString(prefers.getString("reloadFileListFileParents", null), ",");
	}
	
	public void persistSave(SharedPreferences prefers) {
		
		// All values go into one editor, so a single commit writes them together.
		SharedPreferences.Editor edit = prefers.edit();
		edit.putInt("maxDownloadingFiles", maxDownloadingFiles);
		edit.putInt("maxItemsInDownloadList", maxItemsInDownloadList);
		edit.putInt("maxItemsInHistoryList", maxItemsInHistoryList);
		edit.putInt("maxItemsInViewBuffer", maxItemsInViewBuffer);
		edit.putInt("isInternetOnDemand", isInternetOnDemand);
		edit.putInt("isForceOffline", isForceOffline);
		edit.putString("reloadFileListFileID", reloadFileListFileID);
		// Joined with "," so persistLoad can split the stored string back into an array.
		edit.putString("reloadFileListFileParents", StringUtil.mergeString(reloadFileListFileParents, ","));
		edit.commit();
	}

	public int getMaxDownloadingFiles() {
		return maxDownloadingFiles;
	}

	public void setMaxDownloadingFiles(int maxDownloadingFiles) {
		this.maxDownloadingFiles = maxDownloadingFiles;
	}

	public int getMaxItemsInDownloadList() {
		return maxItemsInDownloadList;
	}

	public void setMaxItemsInDownloadList(int maxItemsInDownloadList) {
		this.maxItemsInDownloadList = maxItemsInDownloadList;
	}

	public int getMaxItemsInHistoryList() {
		return maxItemsInHistoryList;
	}

	public void setMaxItemsInHistoryList(int maxItemsInHistoryList) {
		this.maxItemsInHistoryList = maxItemsInHistoryList;
	}

	public int getMaxItemsInViewBuffer() {
		return maxItemsInViewBuffer;
	}

	public void setMaxItemsInViewBuffer(int maxItemsInViewBuffer) {
		this.maxItemsInViewBuffer = maxItemsInViewBuffer;
	}

	public int getIsInternetOnDemand() {
		return isInternetOnDemand;
	}

	public void setIsInternetOnDemand(int isInternetOnDemand) {
		this.isInternetOnDemand = isInternetOnDemand;
	}

	public int getIsForceOffline() {
		return isForceOffline;
	}

	public void setIsForceOffline(int isForceOffline) {
		this.isForceOffline = isForceOffline;
	}

	public String getReloadFileListFileID() {
		return reloadFileListFileID;
	}

	public void setReloadFileListFileID(String reloadFileListFileID) {
		this.reloadFileListFileID = reloadFileListFileID;
	}

	public String[] getReloadFileListFileParents() {
		return reloadFileListFileParents;
	}

	public void setReloadFileListFileParents(String[] reloadFileListFileParents) {
		this.reloadFileListFileParents = reloadFileListFileParents;
	}


}
