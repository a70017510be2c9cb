package cn.sybedor.android.service.aidl;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Every call waits for the service's reply. An exception the service writes into the reply is
 * rethrown to the caller. A null ICallback or IProgressListener reaches the service as null.
 */
public interface IFileOperService extends IInterface {
    boolean cancelAction(int taskId) throws RemoteException;

    int copy(String parentDir, String targetDir, String fileName, ICallback callback) throws RemoteException;

    int delete(String parentDir, String fileName, ICallback callback) throws RemoteException;

    int documentView(String parentDir, String fileName, String viewPath, ICallback callback, IProgressListener listener) throws RemoteException;

    int generateDownlondLink(String syncFolder, String relationPath, ICallback callback) throws RemoteException;

    int mkdirs(String parentDir, String fileName, ICallback callback) throws RemoteException;

    int move(String parentDir, String targetDir, String fileName, ICallback callback) throws RemoteException;

    int shareLink(String parentDir, String fileName, String password, String expire, ICallback callback) throws RemoteException;

    int shareTo(String parentDir, String fileName, String friends, ICallback callback) throws RemoteException;

    int syncFile(String syncFolder, String relationPath, ICallback callback) throws RemoteException;
}
