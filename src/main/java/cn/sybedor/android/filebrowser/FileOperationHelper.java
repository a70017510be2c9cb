/*
 * Public methods pack their arguments into a Bundle under the ARG keys, and dispatchOperation
 * hands it, by operation code, to a TransportOperationTask or a FileOperationTask run through
 * ServiceHolder.execute. Those tasks call back performTransportOperation or performFileOperation,
 * which read the arguments, clear the Bundle and call a remote service, so the same Bundle then
 * carries only result extras. handleResult mirrors a successful copy, move or delete onto the
 * local save paths. When sync is true, it also posts the operation code, a success flag and the
 * Bundle to the handler. The context must be a FileBrowserHost, because the perform methods and
 * handleResult take the account from it.
 */
package cn.sybedor.android.filebrowser;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import cn.sybedor.android.FileBrowserHost;
import cn.sybedor.android.provider.FileRequest;
import cn.sybedor.android.provider.NotifyMode;
import cn.sybedor.android.sdk.exception.ApiError;
import cn.sybedor.android.service.aidl.FileStoreInfo;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.IFileOperService;
import cn.sybedor.android.service.aidl.ILocalFileService;
import cn.sybedor.android.service.aidl.ITransportService;
import cn.sybedor.android.service.aidl.Result;
import cn.sybedor.android.utils.StorageUtils;
import cn.sybedor.android.widget.MessageToast;
import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.service.ServiceHolder;
import cn.norvavio.livespace.R;

import java.io.File;

public class FileOperationHelper {
	/**
	 * Receives result messages; when it is null, sendResult drops them.
	 */
	private Handler handler;
	/**
	 * Cast to FileBrowserHost for the account id, and also used for toasts and for content
	 * resolver queries.
	 */
	private Context context;

	public FileOperationHelper(Handler handler, Context context) {
		this.handler = handler;
		this.context = context;
	}

	/**
	 * Operation codes, also used as Message.what in sendResult; codes 0 to 4 go to
	 * TransportOperationTask and codes 5 to 11 go to FileOperationTask.
	 */
	private static final int FILE_OPERATION_OPEN_DOWN = 0;
	private static final int FILE_OPERATION_BG_DOWN = 1;
	private static final int FILE_OPERATION_BG_UPLOAD = 2;
	private static final int FILE_OPERATION_BG_ADD_TO_UPLOAD = 3;
	private static final int FILE_OPERATION_CANCEL = 4;

	private static final int FILE_OPERATION_COPY = 5;
	private static final int FILE_OPERATION_MAKE_DIR = 6;
	private static final int FILE_OPERATION_DELETE = 7;
	private static final int FILE_OPERATION_MOVE = 8;
	private static final int FILE_OPERATION_MOVE_TO_DIR = 9;
	private static final int FILE_OPERATION_SHARE_TO = 10;
	private static final int FILE_OPERATION_SHARE_LINK = 11;

	// Copies src into newParent; a directory gets a numbered name if the name is taken
	private String copyFile(String src, String newParent) {
		// Stays null on null arguments or on a failed mkdir or child copy; otherwise it holds the
		// new path.
		String ret = null;
		if (src != null && newParent != null) {
			File file = new File(src);
			if (file.isDirectory()) {
				String newFolder = StorageUtils.joinPath(
						newParent, FileUtils.getName(src));
				File newFolderFile = new File(newFolder);
				// Example: copying folder Docs into a parent that already holds Docs tries Docs 1,
				// then Docs 2, and so on until a free name is found.
				int buildCount = 1;
				while (newFolderFile.exists()) {
					newFolder = StorageUtils.joinPath(newParent,
							FileUtils.getName(src) + " " + buildCount);
					newFolderFile = new File(newFolder);
					buildCount++;
				}
				if (!newFolderFile.mkdir()) {
					return null;
				}
				ret = newFolderFile.getPath();
				// Hidden children and children rejected by StorageUtils.isValidPath are left out;
				// one failed child copy aborts with null and leaves the partly copied folder in
				// place.
				for (File childFile : file.listFiles()) {
					if (!childFile.isHidden()) {
						if (StorageUtils.isValidPath(
								childFile.getAbsolutePath())) {
							if (copyFile(childFile.getAbsolutePath(),
									newFolder) == null) {
								return null;
							}
						}
					}
				}
			} else {
				// Plain files are delegated, and the value copyToDir returns becomes the result.
				ret = StorageUtils.copyToDir(src, newParent);
			}
			Log.v(TAG, "CopyFile >>> " + src + "," + newParent);
		} else {
			Log.e(TAG, "CopyFile: null parameter");
		}
		return ret;
	}

	/**
	 * ARG keys carry the inputs of a request; once a perform method clears the Bundle, the EXTRA
	 * keys carry what the handler reads.
	 */
	private static final String KEY_FILE_OPERATION_ARG_1 = "file_operation_arg_1";
	private static final String KEY_FILE_OPERATION_ARG_2 = "file_operation_arg_2";
	private static final String KEY_FILE_OPERATION_ARG_3 = "file_operation_arg_3";
	private static final String KEY_EXTRA_OPERATION_SUCCEED = "extra_operation_success";
	private static final String KEY_EXTRA_OPERATION_RESULT = "extra_operation_result";
	private static final String KEY_EXTRA_OPERATION_FILE_PATH = "extra_operation_file_path";
	private static final String KEY_EXTRA_OPERATION_NEW_PARENT_PATH = "extra_operation_new_parent_path";
	private static final String KEY_EXTRA_CALL_BACK_TASK_ID = "extra_call_back_task_id";

	private static final String KEY_EXTRA_FILE_EXIST = "extra_file_exist";
	private static final String KEY_EXTRA_DELETE_TAG = "extra_delete_tag";
	/**
	 * Key of the link string inside the share-link result bundle.
	 */
	private static final String LINK_URL = "FileOperServ.URL";

	private void showAddTaskSuccess() {
		new MessageToast(context, R.string.message_add_task_success)
				.setDuration(1000).show();
	}
	
	/**
	 * Codes outside 0 to 11 match no case and are not run.
	 */
	private void dispatchOperation(int operationType,
			Bundle b,
			boolean sync) {
		switch (operationType) {
			case FILE_OPERATION_OPEN_DOWN:
			case FILE_OPERATION_BG_DOWN:
			case FILE_OPERATION_BG_UPLOAD:
			case FILE_OPERATION_BG_ADD_TO_UPLOAD:
			case FILE_OPERATION_CANCEL:
				ServiceHolder.execute(new TransportOperationTask(
						this, operationType, b, sync));
				break;
			case FILE_OPERATION_COPY:
			case FILE_OPERATION_MAKE_DIR:
			case FILE_OPERATION_DELETE:
			case FILE_OPERATION_MOVE:
			case FILE_OPERATION_MOVE_TO_DIR:
			case FILE_OPERATION_SHARE_TO:
			case FILE_OPERATION_SHARE_LINK:
				ServiceHolder.execute(new FileOperationTask(
						this, operationType, b, sync));
				break;
		}
	}

	private void sendResult(int operationType, boolean succeed, Bundle b) {
		if(handler != null) {
			// The operation code becomes Message.what, and arg1 is 1 for success and 0 otherwise;
			// the Bundle may be null after a remote failure.
			Message m = handler.obtainMessage(operationType);
			m.arg1 = succeed ? 1 : 0;
			m.setData(b);
			m.sendToTarget();
		}				
	}

	/**
	 * Returns the new path, or null when an argument is null, the move fails or a
	 * SecurityException is thrown.
	 */
	private String moveFile(String src, String newParent) {
		String ret = null;
		Log.v(TAG, "MoveFile >>> " + (src != null ? src : "null")
				+ "," + (newParent != null ? newParent : "null"));
		if (src == null || newParent == null) {
			Log.e(TAG, "CopyFile: null parameter");
		} else {
			File file = new File(src);
			ret = StorageUtils.joinPath(
					newParent, FileUtils.getName(src));
			String errorMsg = null;
			boolean finishCopy = false;
			try {
				// On the same storage a rename is enough; across storages the tree is copied, and
				// the source is deleted only after the copy succeeded.
				if (FileUtils.isSameStorage(src, newParent)) {
					finishCopy = file.renameTo(new File(ret));
				} else {
					ret = copyFile(src, newParent);
					if (ret != null) {
						deleteRecursive(src);
						finishCopy = true;
					}
				}
			} catch (SecurityException e) {
				errorMsg = "Fail to move file," + e.toString();
				Log.e(TAG, errorMsg);
			} finally {
				// Clears the path computed before renameTo, so a failed rename or copy never
				// reports a destination.
				if (!finishCopy) {
					ret = null;
				}
			}
		}
		return ret;
	}

	final void handleResult(ServiceHolder serviceHolder, int operationType,
			Bundle b, Result result, boolean sync) {
		// Transport operations pass a null result, so their outcome is the SUCCEED flag they
		// stored; when a result is present, the flag is replaced by whether the result carries an
		// error.
		boolean succeed = b != null && b.getBoolean(KEY_EXTRA_OPERATION_SUCCEED);
		String s = ((FileBrowserHost) context).getAccount();
		// The local service maps cloud paths to local save paths, so the local copy follows the
		// change the server has made.
		ILocalFileService localService = serviceHolder.getLocalFileService();
		try {
			if(result != null) {
				Throwable e = result.getError();
				succeed = e == null;
				switch(operationType) {
					case FILE_OPERATION_COPY:
						if(succeed) {
								String copySrc = localService.getSavePath(s,
										b.getString(KEY_EXTRA_OPERATION_FILE_PATH));
								String newParentPath = FileUtils.normalizePath(localService.getSavePath(s,
										b.getString(KEY_EXTRA_OPERATION_NEW_PARENT_PATH)));
								copyFile(copySrc, newParentPath);
						}else{
							// The server's ApiError code is handed to the handler under the RESULT
							// key.
							if(b != null && e instanceof ApiError){
								b.putInt(KEY_EXTRA_OPERATION_RESULT,
										((ApiError)e).getErrorCode());
							}
						}
						break;
					case FILE_OPERATION_DELETE:
						if(succeed){
							String filePath = localService.getSavePath(s,
									b.getString(KEY_EXTRA_OPERATION_FILE_PATH));
							deleteRecursive(filePath);
						}
						break;
					case FILE_OPERATION_MOVE:
						if(succeed){
							String moveSrc = localService.getSavePath(s,
									b.getString(KEY_EXTRA_OPERATION_FILE_PATH));
							String newParentPath = localService.getSavePath(s, 
									b.getString(KEY_EXTRA_OPERATION_NEW_PARENT_PATH));
							moveFile(moveSrc, newParentPath);
						}else{
							if(b != null && e instanceof ApiError){
								b.putInt(KEY_EXTRA_OPERATION_RESULT,
										((ApiError)e).getErrorCode());
							}
						}
						break;
					case FILE_OPERATION_MOVE_TO_DIR:
						// Same local mirroring as MOVE, but a failure here records no error code.
						if(succeed) {
								String moveSrc = localService.getSavePath(s,
										b.getString(KEY_EXTRA_OPERATION_FILE_PATH));
								String newParentPath = localService.getSavePath(s, 
										b.getString(KEY_EXTRA_OPERATION_NEW_PARENT_PATH));
								moveFile(moveSrc, newParentPath);
						}
						break;
					case FILE_OPERATION_SHARE_TO:
						if(succeed) {
							// The service answers with the share's id; none means shared by a parent.
							Object value = result.getResult();
							// An Integer 42 is stored as 42, a null value as -1, and a value of
							// any other type as 0.
							b.putInt(KEY_EXTRA_OPERATION_RESULT, value == null ? -1
									: value instanceof Integer ? (Integer) value : 0);
						}
						break;
					case FILE_OPERATION_SHARE_LINK:
					{
						String linkStr = result.getBundle().getString(LINK_URL);
						// The link is stored only on success and only when it is non-empty;
						// otherwise the handler gets no RESULT entry.
						if(succeed && !TextUtils.isEmpty(linkStr)){
							b.putString(KEY_EXTRA_OPERATION_RESULT,
									linkStr);
						}
					}
						break;
					default:
						break;
				}
			}
			// With sync false, the outcome is only acted on locally and no message is posted.
			if(sync) {
				sendResult(operationType, succeed, b);
			}
		} catch (RemoteException localRemoteException) {
			
		}
	}

	/**
	 * Each case reads its arguments, clears the Bundle, stores what handleResult needs, and passes
	 * a callback that calls handleResult with that same Bundle when the service is done.
	 */
	void performFileOperation(ServiceHolder serviceHolder,
	      int operType, Bundle b, boolean sync) {
		try {
			String userId = ((FileBrowserHost) context).getAccount();
			IFileOperService fileOperService = serviceHolder.getFileOperService();
			switch (operType) {
			case FILE_OPERATION_COPY: {
				String src = b.getString(KEY_FILE_OPERATION_ARG_1);
				String dstDir = b.getString(KEY_FILE_OPERATION_ARG_2);
				// Example: dstDir /docs and name a.txt give /docs/a.txt; the local mirror still
				// receives only dstDir as the parent.
				String dst = dstDir + "/"
				      + b.getString(KEY_FILE_OPERATION_ARG_3);
				b.clear();
				b.putString(KEY_EXTRA_OPERATION_FILE_PATH, src);
				b.putString(KEY_EXTRA_OPERATION_NEW_PARENT_PATH, dstDir);
				fileOperService.copy(userId, src, dst,
				      new ICallback.Stub() {
					      @Override
					      public void done(Result result)
					            throws RemoteException {
						      handleResult(serviceHolder, operType, b, result,
						            sync);
					      }
				      });
				break;
			}
			case FILE_OPERATION_MAKE_DIR: {
				String dstDir = b.getString(KEY_FILE_OPERATION_ARG_1);
				String name = b.getString(KEY_FILE_OPERATION_ARG_2);
				String newDirDst = new File(dstDir, name).getAbsolutePath();
				b.clear();
				// Records, before the directory is created, whether the path already shows up in
				// the index.
				b.putBoolean(KEY_EXTRA_FILE_EXIST,
				      isFileIndexed(context, newDirDst));
				fileOperService.mkdirs(userId, newDirDst,
				      new ICallback.Stub() {
					      @Override
					      public void done(Result result)
					            throws RemoteException {
						      handleResult(serviceHolder, operType, b, result,
						            sync);
					      }
				      });
				break;
			}
			case FILE_OPERATION_DELETE: {
				String deletePath = b.getString(KEY_FILE_OPERATION_ARG_1);
				// The caller's tag is echoed back to the handler under the DELETE_TAG key.
				int _tag = b.getInt(KEY_FILE_OPERATION_ARG_2);
				b.clear();
				b.putString(KEY_EXTRA_OPERATION_FILE_PATH, deletePath);
				b.putInt(KEY_EXTRA_DELETE_TAG, _tag);
				fileOperService.delete(userId, deletePath,
				      new ICallback.Stub() {
					      @Override
					      public void done(Result result)
					            throws RemoteException {
						      handleResult(serviceHolder, operType, b, result,
						            sync);
					      }
				      });
				break;
			}
			case FILE_OPERATION_MOVE: {
				// The argument order differs from copy: ARG_1 is the destination folder and ARG_2
				// is the source.
				String dstDir = b.getString(KEY_FILE_OPERATION_ARG_1);
				String src = b.getString(KEY_FILE_OPERATION_ARG_2);
				String dst = dstDir + "/"
				      + b.getString(KEY_FILE_OPERATION_ARG_3);
				b.clear();
				b.putString(KEY_EXTRA_OPERATION_FILE_PATH, src);
				b.putString(KEY_EXTRA_OPERATION_NEW_PARENT_PATH, dstDir);
				fileOperService.move(userId, src, dst,
				      new ICallback.Stub() {
					      @Override
					      public void done(Result result)
					            throws RemoteException {
						      handleResult(serviceHolder, operType, b, result,
						            sync);
					      }
				      });
				break;
			}
			case FILE_OPERATION_MOVE_TO_DIR: {
				String dstDir = b.getString(KEY_FILE_OPERATION_ARG_1);
				String src = b.getString(KEY_FILE_OPERATION_ARG_2);
				String name = b.getString(KEY_FILE_OPERATION_ARG_3);
				String dst = dstDir + "/" + name;
				b.clear();
				b.putString(KEY_EXTRA_OPERATION_FILE_PATH, src);
				b.putString(KEY_EXTRA_OPERATION_NEW_PARENT_PATH, dstDir);
				fileOperService.move(userId, src, dst,
				      new ICallback.Stub() {
					      @Override
					      public void done(Result result)
					            throws RemoteException {
						      handleResult(serviceHolder, operType, b, result,
						            sync);
					      }
				      });
				break;
			}
			case FILE_OPERATION_SHARE_TO: {
				String filePath = b.getString(KEY_FILE_OPERATION_ARG_1);
				String toUserName = b.getString(KEY_FILE_OPERATION_ARG_2);
				// The Bundle is left empty here; handleResult fills in the share id.
				b.clear();

				fileOperService.shareTo(userId, filePath, toUserName,
				      new ICallback.Stub() {
					      @Override
					      public void done(Result result)
					            throws RemoteException {
						      handleResult(serviceHolder, operType, b, result,
						            sync);
					      }
				      });
				break;
			}
			case FILE_OPERATION_SHARE_LINK: {
				String filePath = b.getString(KEY_FILE_OPERATION_ARG_1);
				// The last path element is sent as the file name.
				String file = FileUtils.getName(filePath);
				String uploader = b.getString(KEY_FILE_OPERATION_ARG_2);
				b.clear();

				fileOperService.shareLink(userId, filePath,
						file, uploader,
				      new ICallback.Stub() {
					      @Override
					      public void done(Result result)
					            throws RemoteException {
						      handleResult(serviceHolder, operType, b, result,
						            sync);
					      }
				      });
				break;
			}
			}
		} catch (RemoteException e) {
			Log.e(TAG,
			      "do action file operation failed, the file operation type is "
			            + operType, e);
			// With both the result and the Bundle null, a sync caller receives a failure message
			// with no data.
			handleResult(serviceHolder, operType, null, null, sync);
		}
	}

	/**
	 * Returns true only when the query yields exactly one row; a null cursor, any other count or
	 * any exception gives false, and the cursor is closed in every case.
	 */
	public static boolean isFileIndexed(Context context, String path) {
		Cursor cursor = null;
		try {
		Uri uri = FileRequest.buildQueryUri(path, 0,0,
						null,
						-1,
						null, NotifyMode.NOT_DO, false);
			cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null && cursor.getCount() == 1) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		} finally{
			if(cursor != null){
				cursor.close();
			}
		}
	}

	private static final String TAG = "MiDriveFileOperationHelper";

	/**
	 * Each transport call returns at once, so its outcome is written into the Bundle as the
	 * SUCCEED flag before handleResult is called with a null result.
	 */
	void performTransportOperation(ServiceHolder serviceHolder, int operType,
	      Bundle b, boolean sync) {
		String s = ((FileBrowserHost) context).getAccount();
		ITransportService service = serviceHolder.getTransportService();
		ILocalFileService localService = serviceHolder.getLocalFileService();

		try {
			switch (operType) {
			case FILE_OPERATION_OPEN_DOWN: {
				String localSrcPath = b.getString(KEY_FILE_OPERATION_ARG_1);
				String savePath = localService.getSavePath(s, localSrcPath);
				String cloudPath = b.getString(KEY_FILE_OPERATION_ARG_2);
				b.clear();

				int id = service.openDown(savePath, cloudPath);
				// An id of -1 counts as failure; any other id is sent back under
				// CALL_BACK_TASK_ID, for a later cancelTransfer.
				boolean boolValue = id != -1;
				b.putBoolean(KEY_EXTRA_OPERATION_SUCCEED, boolValue);
				b.putInt(KEY_EXTRA_CALL_BACK_TASK_ID, id);
				break;
			}
			case FILE_OPERATION_BG_DOWN: {
				String localSrcPath = b.getString(KEY_FILE_OPERATION_ARG_1);
				String savePath = localService.getSavePath(s, localSrcPath);
				String[] cloudPaths = b
				      .getStringArray(KEY_FILE_OPERATION_ARG_2);
				b.clear();

				int code = service.bgDown(savePath, cloudPaths);
				// A positive return counts as success and shows the task-added toast.
				if(code > 0) {
					showAddTaskSuccess();
				}
				b.putBoolean(KEY_EXTRA_OPERATION_SUCCEED, code > 0);
				break;
			}

			case FILE_OPERATION_BG_UPLOAD: {
				String cloudDir = b.getString(KEY_FILE_OPERATION_ARG_1);
				String[] localPaths = b
				      .getStringArray(KEY_FILE_OPERATION_ARG_2);
				b.clear();
				
				int result = service.bgUpload(localPaths, cloudDir);
				if(result > 0){
					showAddTaskSuccess();
				}
				b.putBoolean(KEY_EXTRA_OPERATION_SUCCEED, result > 0);
				break;
			}

			case FILE_OPERATION_BG_ADD_TO_UPLOAD: {
				String cloudDir = b.getString(KEY_FILE_OPERATION_ARG_1);
				String uri = b.getString(KEY_FILE_OPERATION_ARG_2);
				b.clear();
				// The argument is resolved through getInfo to a stored file's path; when nothing
				// is found, no flag is set, so handleResult reports failure.
				FileStoreInfo fsi = localService.getInfo(s, uri);
				if(fsi != null){
					int result = service.bgUpload(new String[] {fsi.getPath()}, cloudDir);
					if(result > 0){
						showAddTaskSuccess();
					}
					b.putBoolean(KEY_EXTRA_OPERATION_SUCCEED, result > 0);
				}
				break;
			}

			case FILE_OPERATION_CANCEL: {
				int taskId = b.getInt(KEY_FILE_OPERATION_ARG_1);
				b.clear();
				service.cancel(taskId);
				// Cancel reports success whenever the remote call returns.
				b.putBoolean(KEY_EXTRA_OPERATION_SUCCEED, true);
				break;
			}
			}
			handleResult(serviceHolder, operType, b, null, sync);
		} catch (RemoteException e) {
			Log.e(TAG,
					"do trans file operation failed, the file operation type is "
							+ operType, e);
			// Every case stores the SUCCEED flag only after its last remote call, so here the flag
			// is absent and the handler sees failure.
			handleResult(serviceHolder, operType, b, null, sync);
		}
	}
	
	/**
	 * Takes a task id such as the one openDown sends back under CALL_BACK_TASK_ID.
	 */
	public void cancelTransfer(int taskId, boolean sync){
		Bundle b = new Bundle();
		b.putInt(KEY_FILE_OPERATION_ARG_1, taskId);
		dispatchOperation(FILE_OPERATION_CANCEL, b, sync);
	}

	/**
	 * Deletes children depth-first; children rejected by StorageUtils.isValidPath are kept, so the
	 * final delete then leaves a non-empty folder in place, and its result is ignored.
	 */
	public void deleteRecursive(String path) {
		if (path != null) {
			File filePath = new File(path);
			if (filePath.isDirectory()) {
				for (File f : filePath.listFiles()) {
					if (StorageUtils.isValidPath(f.getAbsolutePath())) {
						deleteRecursive(f.getAbsolutePath());
					}
				}
			}
			filePath.delete();
		}
	}
	/**
	 * 删除单个文件/文件夹
	 */
	public void deleteFile(String filePath, int tag, boolean sync){
		Bundle b = new Bundle();
		b.putString(KEY_FILE_OPERATION_ARG_1, filePath);
		// The tag is not sent to the service; it comes back to the handler with the result.
		b.putInt(KEY_FILE_OPERATION_ARG_2, tag);
		dispatchOperation(FILE_OPERATION_DELETE, b, sync);
	}
	
	/**
	 * dstFileName is joined to the folder for the server call only; the local mirror copies into
	 * the folder.
	 */
	public void copy(String cloudSrc, String dstCloudPathDir, String dstFileName,
			boolean sync) {
		Bundle b = new Bundle();
		b.putString(KEY_FILE_OPERATION_ARG_1, cloudSrc);
		b.putString(KEY_FILE_OPERATION_ARG_2, dstCloudPathDir);
		b.putString(KEY_FILE_OPERATION_ARG_3, dstFileName);

		dispatchOperation(FILE_OPERATION_COPY, b, sync);
	}

	public void openDown(String localFileSrc, String cloudDstDir, boolean sync){
		Bundle b = new Bundle();
		b.putString(KEY_FILE_OPERATION_ARG_1, localFileSrc);
		b.putString(KEY_FILE_OPERATION_ARG_2, cloudDstDir);
		
		dispatchOperation(FILE_OPERATION_OPEN_DOWN, b, sync);
	}
	
	public void bgDown(String localDstDir, String[] cloudSrcPath, boolean sync){
		Bundle b = new Bundle();
		b.putString(KEY_FILE_OPERATION_ARG_1, localDstDir);
		b.putStringArray(KEY_FILE_OPERATION_ARG_2, cloudSrcPath);

		dispatchOperation(FILE_OPERATION_BG_DOWN, b, sync);
	}
	
	public void move(String dstCloudFileDir, String srcCloudFile, 
			String saveFileName, boolean sync){
	
		Bundle b = new Bundle();
		b.putString(KEY_FILE_OPERATION_ARG_1, dstCloudFileDir);
		b.putString(KEY_FILE_OPERATION_ARG_2, srcCloudFile);
		b.putString(KEY_FILE_OPERATION_ARG_3, saveFileName);

		dispatchOperation(FILE_OPERATION_MOVE, b, sync);
	}

	/**
	 * Runs the ADD_TO_UPLOAD case, so localSrcPath is looked up through getInfo instead of being
	 * uploaded as given.
	 */
	public void bgUpload(String cloudDstPath, String localSrcPath,
			boolean sync){
		Bundle b = new Bundle();
		b.putString(KEY_FILE_OPERATION_ARG_1, cloudDstPath);
		b.putString(KEY_FILE_OPERATION_ARG_2, localSrcPath);
		
		dispatchOperation(FILE_OPERATION_BG_ADD_TO_UPLOAD, b, sync);
	}
	
	/**
	 * Makes the same remote move as move(), but a failure carries no error code.
	 */
	public void moveToDir(String dstCloudDir, String srcCloudPath, String fileName,
			boolean sync){
		
		Bundle b = new Bundle();
		b.putString(KEY_FILE_OPERATION_ARG_1, dstCloudDir);
		b.putString(KEY_FILE_OPERATION_ARG_2, srcCloudPath);
		b.putString(KEY_FILE_OPERATION_ARG_3, fileName);

		dispatchOperation(FILE_OPERATION_MOVE_TO_DIR, b, sync);
	}
	
	public void mkdirs(String dstFolder, String newFolderName, boolean sync){
		Bundle b = new Bundle();
		b.putString(KEY_FILE_OPERATION_ARG_1, dstFolder);
		b.putString(KEY_FILE_OPERATION_ARG_2, newFolderName);

		dispatchOperation(FILE_OPERATION_MAKE_DIR, b, sync);
	}

	public void shareTo(String srcFile, String shareToUserName, boolean sync){
		Bundle b = new Bundle();
		b.putString(KEY_FILE_OPERATION_ARG_1, srcFile);
		b.putString(KEY_FILE_OPERATION_ARG_2, shareToUserName);

		dispatchOperation(FILE_OPERATION_SHARE_TO, b, sync);
	}
	
	public void shareLink(String srcFile, String uploader, boolean sync){
		Bundle b = new Bundle();
		b.putString(KEY_FILE_OPERATION_ARG_1, srcFile);
		b.putString(KEY_FILE_OPERATION_ARG_2, uploader);
		
		dispatchOperation(FILE_OPERATION_SHARE_LINK, b, sync);
	}
	
	/** A link for each of the paths (all in dir). */
	public void shareLinks(String dir, String[] paths, boolean sync) {
		// Each path becomes its own SHARE_LINK request with no uploader, so with sync true the
		// handler receives one message per path.
		for (String path : paths) {
			shareLink(path, null, sync);
		}
	}
}
