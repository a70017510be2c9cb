/*
 * Synchronizes remote file metadata for one request path into the local provider, choosing one of
 * several fetch kinds from the path and the extension filter. run, on an executor thread, calls
 * ApiClient2 and hands the fetched list, file, share info or not-found exception to
 * service.syncTaskGotData. handleResult accepts those same kinds of object and writes them through
 * dbHelper. The localPaths set is shared state: it is passed to the dbHelper save calls, merged
 * from an earlier task by inheritFrom, and turned by createChildren into one deeper child task per
 * path. When no data is handed over, completion is signalled directly with propagateState and
 * setFuture(null).
 */
package cn.sybedor.android.service.impl.fileinfo;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cn.sybedor.android.logging.Logger;
import cn.sybedor.android.provider.DBTask;
import cn.sybedor.android.provider.FileRequest;
import cn.sybedor.android.provider.FileType;
import cn.sybedor.android.provider.KssFile;
import cn.sybedor.android.provider.KssFolder;
import cn.sybedor.android.provider.KssProvider;
import cn.sybedor.android.provider.KssShareFolder;
import cn.sybedor.android.provider.KssShareUser;
import cn.sybedor.android.provider.NotifyMode;
import cn.sybedor.android.provider.ShareUserMap;
import cn.sybedor.android.sdk.api.ApiClient2;
import cn.sybedor.android.sdk.exception.SybedorApiException;
import cn.sybedor.android.sdk.model.SybedorFile;
import cn.sybedor.android.sdk.model.ShareInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.http.util.LangUtils;

public class KssFileInfoSyncTask extends FileInfoSyncTask {
	/**
	 * Extension filter, set only for type 0 tasks and null otherwise; createChildren uses it to
	 * flatten child depth ranges for filtered listings.
	 */
	private final String filterKey;
	/**
	 * String paths of local child entries for this sync, cleared at the start of run and
	 * handleResult and consumed by createChildren.
	 */
	private final HashSet localPaths = new HashSet();
	
	public KssFileInfoSyncTask(KscFileInfoService service, 
									String auth,
									Uri uri, 
									SyncCompleteListener observer,
									int syncMode){
		
		// buildDbTask is static because it is evaluated as a super-constructor argument, where
		// instance methods cannot be called; the type is then read back from the resulting DBTask.
		super(service, auth, uri, observer, buildDbTask(new FileRequest(uri)),syncMode);
		int type = dbTask.getInt("type");
		filterKey = (type == 0)?syncUri.getExtensionFilter():null;
	}

	/*
	 * Task types: 0 listing filtered by extension, 1 file, 2 shared file,
	 * 3 share root, 4 share group.
	 */
	private static DBTask buildDbTask(FileRequest uri){
		String path = uri.path;
		String share = KssFolder.getShareRoot();
		boolean isShareRoot = share.equals(path);
		// A path counts as inside the share area only when it continues after a slash, so a
		// sibling whose name merely starts with the share root text is not matched.
		boolean inSharePath = !isShareRoot && path.startsWith(share + "/");
		String ext = uri.getExtensionFilter();
		// An extension filter is ignored at or under the share root: such a request still becomes
		// type 2, 3 or 4, and the DBTask stores a null extension.
		boolean filterExtension = 
				!isShareRoot && !inSharePath && !TextUtils.isEmpty(ext);
		
		int type ;
		if (isShareRoot){
			type = 3; 
		}else if (filterExtension){
			type = 0;
		}else if (inSharePath){
			type = (uri.depth == 2)? 4 : 2;
		}else {
			type = 1;
		}
		
		// Example: a share-area request at depth 2 gets type 4 and leaves here as type 3 with the
		// share root as its path, so it fetches the full share info rather than one group.
		if (type == 4){
			// Share groups are synced as the share root.
			type = 3;
			path = share;
		}

		return new DBTask(path, type, filterExtension ? ext : null);
	}
	
	@Override
	public void handleResult(Object result) {
		try {
			// Reset before the set is handed to the dbHelper save call below.
			localPaths.clear();
			
			boolean sync_result = false; 
			// Any result that is not a SybedorApiException, including null, is cast by task type;
			// run hands over an exception only for the not-found codes, which the else branch
			// turns into a local delete.
			if (result == null 
					|| !(result instanceof SybedorApiException)){
				switch (dbTask.getInt("type")) {
				case 0:
				{
					/*
					 * Results are filtered by the file name extension.
					 */
					List list = (List) result;
					if (!isCancelled()) {
						sync_result = dbHelper.saveFolderFilterResult(list, filterKey, 
								syncUri.filterType, localPaths);
					}
				}
					break;
				case 1:
				{
					SybedorFile file = (SybedorFile) result;
					if (!isCancelled()) {
						sync_result = dbHelper.saveFolder(file, localPaths);
					}
				}
					break;
				case 2:
				{
					SybedorFile file = (SybedorFile) result;
					if (!isCancelled()) {
						// The shared file is saved only after transferShareFile returns true;
						// otherwise sync_result stays false.
						if (dbHelper.transferShareFile(mContext.getContentResolver(), file)){
							sync_result = dbHelper.saveFolder(file, localPaths);
						}
					}
				}
					break;
				case 3:
				case 4:
				{
					ShareInfo info = (ShareInfo) result;
					if (!isCancelled()) {
						sync_result = dbHelper.saveShareInfo(service, info, localPaths);
					}
				}
					break;
				default:
					break;
				}
			}else {
				// Target file or folder no longer exists.
				KssProvider.callProvider(mContext.getContentResolver(), 
						KssProvider.getContentUri(), "delete", syncUri.path, null);
				// A vanished target counts as synced, since the local entry has just been deleted
				// to match.
				sync_result = true;
			}
			synced = sync_result;
		} catch (Exception ex) {
			error = ex;
			Logger.warn("KssFileInfoSyncTask", "Meet exception when sync file info ",ex);
		} finally {
			// Runs after success, failure or an exception, so every handleResult call ends with
			// the completion state and a cleared future.
			propagateState(7, this);
			setFuture(null);
		}
	}
	
	@Override
	protected void onPrepared() {
		int type = dbTask.getInt("type");
		// Filtered listings (type 0) skip this snapshot; other types read the local folder rows
		// under the request path.
		if (type != 0){
			Uri uri = FileRequest.buildUriWithMode(syncUri.path, 1, 1, 
					FileType.FOLDER, isShared() ? 2 
							: 1, NotifyMode.NOT_DO);
			Cursor cursor = mContext.getContentResolver().query(uri, null, 
					null, null, "name COLLATE LOCALIZED ASC");
			if (cursor != null){
				try{
					int columnIndex = cursor.getColumnIndexOrThrow("path");
					// For an empty cursor isAfterLast is already true after moveToFirst, so the
					// loop body never runs.
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
						String path = cursor.getString(columnIndex);
						localPaths.add(path);
					}
				}finally{
					cursor.close();
				}
			}
		}
	}
	
	@Override
	protected boolean isSameTask(FileInfoSyncTask task) {
		// Sameness needs the base check plus equal path, file type, filter type and filter
		// extension; depth ranges are ignored here and compared only by isEquivalent.
		if (!super.isSameTask(task) 
				|| task == null 
				|| !(task instanceof KssFileInfoSyncTask)){
			return false;
		}
		
		FileRequest uri = task.syncUri;
		return LangUtils.equals(syncUri.path, uri.path)
				&& LangUtils.equals(syncUri.fileType, uri.fileType)
				&& syncUri.filterType == uri.filterType
				&& LangUtils.equals(syncUri.filterExt, uri.filterExt);
	}

	@Override
	protected void inheritFrom(FileInfoSyncTask task) {
		super.inheritFrom(task);
		// Paths are taken over from the earlier task only when this task is not dirty.
		if (task == null || isDirty()
				|| !(task instanceof KssFileInfoSyncTask)){
			return;
		}
		
		KssFileInfoSyncTask tTask = (KssFileInfoSyncTask)task;
		localPaths.addAll(tTask.localPaths);
	}

	@Override
	protected boolean isEquivalent(FileInfoSyncTask task) {
		if (task == null
				|| !(task instanceof KssFileInfoSyncTask)){
			return false;
		}
		FileRequest uri = task.syncUri;
		// Equivalent means the same task and an identical depth range.
		return isSameTask(task)
				&& syncUri.depthFrom == uri.depthFrom
				&& syncUri.depthTo == uri.depthTo;
	}

	@Override
	public String getKey() {
		// SyncTaskHandler groups tasks by this key, so tasks for one account and path share a
		// group whatever their filter or depth.
		return account + "@" + syncUri.path;
	}

	@Override
	protected Collection createChildren() {
		if (isCancelled()){
			return null;
		}
		ArrayList results = new ArrayList();
		// A type 2 task that did not sync, for example because its share user is missing from the
		// local map, queues a share-root sync instead; its upper depth is syncUri.depthTo +
		// syncUri.depth - 1, e.g. 1 + 3 - 1 = 3.
		if (!synced && dbTask.getInt("type") == 2){
			Uri uri = FileRequest.buildUri(KssFolder.getShareRoot(), 0, syncUri.depthTo + syncUri.depth - 1, 
					FileType.ALL, 3, -1, null, 0, 
					2, null, syncUri.refreshMode, false, -1, null);
			FileInfoSyncTask task = new KssFileInfoSyncTask(this.service, 
					account, uri, this, this.mergeSyncMode());
			results.add(task);
			
		}else if (synced && !localPaths.isEmpty()){
			// With depthTo below 1 no deeper levels are requested, so no child tasks are made.
			if (syncUri.depthTo >= 1){
				for (Iterator i = localPaths.iterator(); i.hasNext(); ) {
					String path = (String)i.next();
					// Shifts the range to be relative to the child: with request depth 1, range
					// 1..3 and getDepth giving 2 for the child path, base is 1 and the child range
					// is 0..2.
					int base = KssFile.getDepth(path) - syncUri.depth;
					int depthFrom = syncUri.depthFrom - base;
					int depthTo = syncUri.depthTo - base;
					if (!TextUtils.isEmpty(filterKey)){
						// Filtered listings sync each found path at its own level only.
						depthFrom = depthTo = 0;
					}
					Uri uri = FileRequest.buildUri(path, depthFrom, depthTo, syncUri.fileType, 
							syncUri.partSelection, -1, null, -1, 2, null, 
							syncUri.refreshMode, false, -1, null);
					FileInfoSyncTask task = new KssFileInfoSyncTask(this.service, 
							account, uri, this, this.mergeSyncMode());
					results.add(task);
				}
			}
		}
		return results;
	}

	@Override
	public int hashCode() {
		// Do not take care of localPaths.
		int result = 17;
        // localPaths changes while a sync runs, so leaving it out keeps the hash stable while the
        // task sits in a hashed collection; the fields are the account plus those isSameTask
        // compares.
        result = LangUtils.hashCode(result, account);
        result = LangUtils.hashCode(result, syncUri.path);
        result = LangUtils.hashCode(result, syncUri.fileType);
        result = LangUtils.hashCode(result, syncUri.filterType);
        result = LangUtils.hashCode(result, syncUri.filterExt);
        return result;
	}	

	@Override
	public void run() {
		Thread.currentThread().setName("FileInfo sync worker - running");
		super.run();
		
		ApiClient2 client = getApi();
		if (client == null){
			return;
		}
		// Once true, completion runs through syncTaskGotData; while false, the finally block
		// signals completion itself.
		boolean sync_result = false;
		int type = -1;
		try {
			type = dbTask.getInt("type");
			localPaths.clear();
			
			switch (type) {
			case 0:
			{
				/*
				 * Results are filtered by the file name extension.
				 */
				List list = client.listFiles(filterKey, 0L);
				if (!isCancelled()) {
					service.syncTaskGotData(this, list);
					sync_result = true;
				}
			}
				break;
			case 1:
			{
				SybedorFile file = client.getFile(syncUri.path);
				if (!isCancelled()) {
					service.syncTaskGotData(this, file);
					sync_result = true;
				}
			}
				break;
			case 2:
			{
				ShareUserMap shareUsers = KssShareUser.getMap(mContext.getContentResolver());
				String userName = KssShareFolder.parserShareUser(syncUri.path);
				int userId = shareUsers.findId(userName);
				// When the share user is not in the local map no request is made and sync_result
				// stays false, so the finally block completes the task without data.
				if (userId > 0){
					String suId = shareUsers.getUserRow(userId).getString("s_user_id");
					SybedorFile rf = client.getFile(KssFile.makeShareRequestPath(
							mContext.getContentResolver(), userName, suId, syncUri.path));
					if (!isCancelled()) {
						service.syncTaskGotData(this, rf);
						sync_result = true;
					}
				}
			}
				break;
			case 3:
			case 4:
			{
				ShareInfo info = client.getShareInfo();
				if (!isCancelled()) {
					service.syncTaskGotData(this, info);
					sync_result = true;
				}
			}
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			// Target file or folder no longer exists.
			if (ex instanceof SybedorApiException
					&& (((SybedorApiException) ex).getErrorCode() == 240401
					|| (type == 2 && ((SybedorApiException) ex).getErrorCode() == 240302))){
				// Code 240401, or 240302 for type 2, is passed on as the result so handleResult
				// deletes the local entry; the return still runs the finally block, which then
				// skips the completion call.
				Logger.warn("KssFileInfoSyncTask", "Target file/folder not exist.", ex);
				service.syncTaskGotData(this, ex);
				sync_result = true;
				return;
			}
			error = ex;
			Logger.warn("KssFileInfoSyncTask", "Meet exception when sync file info ",ex);
			// Error code 240106 also marks the account's authorization as expired on the service.
			if (ex instanceof SybedorApiException
					&& ((SybedorApiException) ex).getErrorCode() == 240106) {
				service.markAuthExpired(account);
			}
		} finally{
			if (!sync_result){
				propagateState(7, this);
				setFuture(null);
			}
			Thread.currentThread().setName("FileInfo sync worker - waiting");
		}
	}
	
	@Override
	public String toString(){
		return "KssFileInfoSyncTask{" +
				"syncMode=" + syncMode + 
				" uri=" + syncUri.uri + 
				"}";
	}
}
