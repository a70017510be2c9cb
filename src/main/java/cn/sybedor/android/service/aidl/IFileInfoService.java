package cn.sybedor.android.service.aidl;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Both calls are sent one-way, so failures on the service side never reach the caller.
 */
public interface IFileInfoService extends IInterface {
    void configNetwork(int requestTimeoutInS, boolean onlyUploadInWifi, boolean onlyDownloadInWifi, boolean wifiSync) throws RemoteException;

    void setPartSyncDepth(int dirId, int depth) throws RemoteException;
}
