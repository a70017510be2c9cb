/*
 * Keeps a reference-counted cache of ViewDataContentItem objects keyed by file ID and reads
 * settings and the file system through the Switcher passed to initialize, which must run first.
 * refViewDataByFileID finds or creates an entry and raises its count, and releaseViewData lowers
 * it. Only entries at zero are evicted by releaseUnusedData or releaseAllOutOfDateData, which call
 * dealloc on them. The type codes in use are 0 for a document, 2 for a picture, 3 for a web view
 * and 259 for the upload view, which carries the 0x100 controller flag.
 */
package cn.norvavio.livespace;

import cn.norvavio.livespace.fs.DirEntry;
import cn.norvavio.livespace.fs.KSLog;
import cn.norvavio.livespace.view.DocumentLoader;
import cn.norvavio.livespace.view.PictureLoader;
import cn.norvavio.livespace.view.UploadViewLoader;
import cn.norvavio.livespace.view.WebLoader;
import cn.norvavio.livespace.view.fileitem.ViewDataContentItem;

import java.util.HashMap;

public class ViewDataPool {
	/**
	 * Static, so the upload-view ID is read from resources once and shared by every pool.
	 */
	private static String s_UploadViewFileID = null; 
	
	private HashMap<String, ViewDataContentItem> viewdatasPool;
	private Switcher switcher;

	public void initialize(Switcher aSwitcher) {
		switcher = aSwitcher;
		viewdatasPool = new HashMap<String, ViewDataContentItem>();
	}

	public void terminate() {
		releaseAllUnusedData();
		switcher = null;
		viewdatasPool = null;
	}

	/**
	 * Items that are not controller views are also requested from the file system, and a password
	 * error on login shows the relogin tip. An existing entry that is neither loading nor loaded
	 * is reset for a new load.
	 */
	public ViewDataContentItem refViewDataByFileID(String fileID) {
		ViewDataContentItem viewData = findBufferedViewDataByFileID(fileID);
		if(!isViewControllerType(getViewControllerTypeByID(fileID)))
		{
			this.switcher.fileSystem.postRequest(fileID);
			if(this.switcher.fileSystem.isPasswordErroOnLogin)
			{
				this.switcher.showReloginTip();
			}
		}
		
		if (viewData == null) {
			viewData = bufferingViewDataByFileID(fileID);
			viewData.refCount++;
		}
		else{
			viewData.refCount++;
			if(!viewData.isLoadingFile&&!viewData.isSucceeded)
			{
				triggerLoadFile(viewData);
			}
		}
		return viewData;
	}

	/**
	 * Null is ignored, the count has no floor at zero, and nothing is evicted here.
	 */
	public void releaseViewData(ViewDataContentItem viewData) {
		if (viewData != null) {
			viewData.refCount--;
			KSLog.d("releaseViewData:","viewData.refCount"+viewData.refCount);
		}
	}

	/**
	 * Iterates over a copy of the keys so entries can be removed during the loop, and order
	 * follows the HashMap, not age. With count 3 and five idle entries, three are freed; a count
	 * of 0 or less frees none.
	 */
	public void releaseUnusedData(int count) {
		int releasedCount = 0;
		int totalCount = viewdatasPool.size();
		String[] keys = viewdatasPool.keySet().toArray(new String[totalCount]);
		for (String key : keys) {
			if (releasedCount >= count)
				break;
			ViewDataContentItem viewdata = viewdatasPool.get(key);
			if (viewdata != null && 0 == viewdata.refCount) {
				viewdatasPool.remove(key);
				releasedCount++;
				viewdata.dealloc();
			}
		}
		KSLog.d("ReleaseUnusedData:","Total"+totalCount+",released:"+releasedCount+",want to release:"+count);
	}

	public void releaseAllUnusedData() {
		releaseUnusedData(this.switcher.settings.maxItemsInViewBuffer);
	}

	/**
	 * Out-of-date entries that are still referenced are counted but kept.
	 */
	public void releaseAllOutOfDateData() {
		int releasedCount = 0;
		int totalCount = viewdatasPool.size();
		String[] keys = viewdatasPool.keySet().toArray(new String[totalCount]);
		int outofDateCount = 0;
		for (String key : keys) {			
			ViewDataContentItem viewdata = viewdatasPool.get(key);
			if (viewdata != null && viewdata.isOutOfDate)
			{
				outofDateCount++;
				if (0 == viewdata.refCount){
					viewdatasPool.remove(key);
					releasedCount++;
					viewdata.dealloc();
				}
			}
		}
		KSLog.d("ReleaseAllOutofDateData:","Total"+totalCount+",released:"+releasedCount+",OutOfDate:"+outofDateCount);		
	}

	public ViewDataContentItem findBufferedViewDataByFileID(String fileID) {
		return viewdatasPool.get(fileID);
	}

	public ViewDataContentItem bufferingViewDataByFileID(String fileID) {
		// With 12 entries and a maximum of 10, up to 2 idle entries are freed first; referenced
		// entries can still push the pool past the maximum.
		int i = viewdatasPool.size()-this.switcher.settings.maxItemsInViewBuffer;
		if (i > 0) {
			this.releaseUnusedData(i);
		}
		ViewDataContentItem viewData = new ViewDataContentItem();
		viewData.fileID = fileID;
		triggerLoadFile(viewData);
		viewdatasPool.put(fileID, viewData);
		return viewdatasPool.get(fileID);
	}

	public void CheckLoadViewContent(ViewDataContentItem viewData) {
		if (viewData.viewObject != null)
			return;
		// 2: picture, 0: document
		if(!isViewControllerType(viewData.type))
			viewData.type = (this.switcher.fileSystem.isPicture(viewData.fileID) ? 2 : 0);
		if(isServerErrorViewData(viewData)) 
		{				
			if(viewData.type == 0)
				viewData.type = 3;

			// Marking the entry as failed and not loading lets the next refViewDataByFileID start
			// a new load.
			viewData.isLoadingFile = false;

			viewData.isSucceeded = false;
		}
		else if (canFastLoadViewData(viewData)) {
			DocumentLoader docLoader;
			switch(viewData.type){
			case 2:
				docLoader = new PictureLoader();
				docLoader.initWithFile(viewData, switcher);
				break;

			case 259:
				docLoader = new UploadViewLoader();
				docLoader.initWithFile(viewData, switcher);
				break;
			// Every other type, including document 0, is shown as a web view of type 3.
			default:{
				viewData.type = 3;
				docLoader = new WebLoader();
				docLoader.initWithFile(viewData, switcher);
			}
			break;
			}
			// The loader runs synchronously and is terminated right after.
			docLoader.load(); // It's fast
			docLoader.terminate();
		}
	}

	public boolean isServerErrorViewData(ViewDataContentItem viewData) {
		DirEntry itemInfo = this.switcher.fileSystem.getItemInfo(viewData.fileID);
		// An unknown file ID gives null, which is not treated as a server error.
		return itemInfo != null && itemInfo.errorCount>0;
	}
	
	public boolean canFastLoadViewData(ViewDataContentItem viewData) {
		boolean canLoad = isViewControllerType(viewData.type); //直接加载view，不需要查询本地文件URL
		if(!canLoad)
		{
			String strLocal = this.switcher.fileSystem.getLocalFileURL(viewData.fileID);
			canLoad = strLocal!=null && strLocal.length()!=0;
		}
		return canLoad;
	}
	
	public void triggerLoadFile(ViewDataContentItem viewData) {
		// Sets the type and resets the flags, so the item counts as loading and not yet loaded.
		viewData.type = getViewControllerTypeByID(viewData.fileID);
		if(259 != viewData.type)
		{
			viewData.type = (this.switcher.fileSystem.isPicture(viewData.fileID) ? 2 : 0);
		}
		viewData.isSucceeded = false;    //加载新文件时，默认加载失败
		viewData.isLoadingFile = true;
	}	

	// Controller-backed view types carry the 0x100 flag
	private boolean isViewControllerType(int type){
		// 259 is 0x103 and has the flag, while 0, 2 and 3 do not.
		return (type & 0x100) != 0;
	}

	private int	getViewControllerTypeByID(String fileID){
		if(s_UploadViewFileID == null)
		{
			s_UploadViewFileID = this.switcher.getString(R.string.ListView_UploadViewFileID);
		}
		if(s_UploadViewFileID.equals(fileID))
			return 259;					
		return 0;
	}
	
}
