package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IFileInfoService$Stub extends Binder implements IFileInfoService {
    private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IFileInfoService";

    public IFileInfoService$Stub() {
        attachInterface(this, DESCRIPTOR);
    }

    public static IFileInfoService asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
        return (localInterface == null || !(localInterface instanceof IFileInfoService)) ? new IFileInfoService$Stub$Proxy(binder) : (IFileInfoService) localInterface;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Starts true and is cleared only when the fourth int of code 2 is zero.
        boolean wifiSync = true;
        switch (code) {
            case 1:
                data.enforceInterface(DESCRIPTOR);
                // Java evaluates arguments left to right, so the first int read is dirId and the
                // second is depth.
                setPartSyncDepth(data.readInt(), data.readInt());
                return true;
            case 2:
                boolean onlyUploadInWifi;
                boolean onlyDownloadInWifi;
                // No reply is written for either call because the proxy sends both one-way.
                data.enforceInterface(DESCRIPTOR);
                // Reads follow the proxy's write order. A shifted read would assign each flag to
                // the wrong setting.
                int requestTimeoutInS = data.readInt();
                if (data.readInt() != 0) {
                    onlyUploadInWifi = true;
                } else {
                    onlyUploadInWifi = false;
                }
                if (data.readInt() != 0) {
                    onlyDownloadInWifi = true;
                } else {
                    onlyDownloadInWifi = false;
                }
                if (data.readInt() == 0) {
                    wifiSync = false;
                }
                configNetwork(requestTimeoutInS, onlyUploadInWifi, onlyDownloadInWifi, wifiSync);
                return true;
            case 1598968902:
                // interface descriptor query
                reply.writeString(DESCRIPTOR);
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
