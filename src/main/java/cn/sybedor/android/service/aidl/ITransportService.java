package cn.sybedor.android.service.aidl;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder contract for the transport service. The argument order and types declared here fix the
 * order in which the proxy writes each call and the stub reads it back.
 */
public interface ITransportService extends IInterface {

	public abstract int upload(String strCloudPath, String[] strLocalPaths,
			String strMd5, int nMode, String extra) throws RemoteException;

	public abstract int bgUpload(String[] strLocalPaths, String strMd5)
			throws RemoteException;

	public abstract int backupUpload(String strCloudPath, String strLocalPath)
			throws RemoteException;

	public abstract int down(String strCloudPath, String strMd5,
			String[] strLocalPaths, int nMode, String extra) throws RemoteException;

	public abstract int bgDown(String strCloudPath, String[] strLocalPaths)
			throws RemoteException;

	public abstract int openDown(String strCloudPath, String strMd5)
			throws RemoteException;

	public abstract void cancel(int nTaskId) throws RemoteException;

	/**
	 * All bulk operations share one layout: extra string, id array, single id, code array.
	 * bulkSetItemOnlyWifi adds a wifi flag at the end.
	 */
	public abstract void bulkCancel(String strExtra, int taskIds[],
			int taskId, int codes[]) throws RemoteException;

	public abstract void pause(int nTaskId) throws RemoteException;

	public abstract void bulkPause(String strExtra, int taskIds[],
			int taskId, int codes[]) throws RemoteException;

	public abstract void resume(int nTaskId) throws RemoteException;

	public abstract void resumeIgnoreNet(int nTaskId) throws RemoteException;

	public abstract void bulkResume(String strExtra, int taskIds[],
			int taskId, int codes[]) throws RemoteException;

	public abstract void bulkResumeIgnoreNet(String strExtra, int taskIds[],
			int taskId, int codes[]) throws RemoteException;

	public abstract void jump(int taskId1, int taskId2) throws RemoteException;

	public abstract void setTop(int nTaskId) throws RemoteException;

	public abstract void setBottom(int nTaskId) throws RemoteException;

	public abstract void setOnlyUseWifi(String user, int taskId, boolean wifi)
			throws RemoteException;

	public abstract boolean isOnlyUseWifi(String user, int status)
			throws RemoteException;

	public abstract void setItemOnlyWifi(int taskId, boolean wifi)
			throws RemoteException;

	public abstract void bulkSetItemOnlyWifi(String extra, int taskIds[],
			int taskId, int code[], boolean wifi) throws RemoteException;

}
