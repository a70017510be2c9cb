package cn.sybedor.android.service.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class IFileInfoService$Stub$Proxy implements IFileInfoService {
    private IBinder mRemote;

    IFileInfoService$Stub$Proxy(IBinder remote) {
        this.mRemote = remote;
    }

    @Override
    public IBinder asBinder() {
        return this.mRemote;
    }

    public String getInterfaceDescriptor() {
        return "cn.sybedor.android.service.aidl.IFileInfoService";
    }

    @Override
    public void setPartSyncDepth(int dirId, int depth) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("cn.sybedor.android.service.aidl.IFileInfoService");
            data.writeInt(dirId);
            data.writeInt(depth);
            // Code 1 must match the stub's setPartSyncDepth case. Flag 1 sends the call one-way,
            // with no reply.
            this.mRemote.transact(1, data, null, 1);
        } finally {
            data.recycle();
        }
    }

    @Override
    public void configNetwork(int requestTimeoutInS, boolean onlyUploadInWifi, boolean onlyDownloadInWifi, boolean wifiSync) throws RemoteException {
        int onlyDownloadFlag = 1;
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("cn.sybedor.android.service.aidl.IFileInfoService");
            // The fields go in the order timeout, upload, download, sync, and the stub reads them
            // in that same order.
            data.writeInt(requestTimeoutInS);
            // Booleans travel as 1 or 0, and the stub treats any nonzero value as true.
            data.writeInt(onlyUploadInWifi ? 1 : 0);
            if (!onlyDownloadInWifi) {
                onlyDownloadFlag = 0;
            }
            data.writeInt(onlyDownloadFlag);
            data.writeInt(wifiSync ? 1 : 0);
            this.mRemote.transact(2, data, null, 1);
        } finally {
            data.recycle();
        }
    }
}
