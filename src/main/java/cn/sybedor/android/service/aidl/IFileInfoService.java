/*
 * Defines a Binder interface for pushing sync settings to a service: a network configuration and a
 * per-directory sync depth. Proxy writes each call's arguments into a Parcel as ints and sends it
 * one-way under a fixed code, and Stub.onTransact reads them back in the same order and calls the
 * subclass's method. The codes and argument order on both sides must stay in step, since the
 * Parcel carries no field names. Because both calls are one-way, neither writes a reply and the
 * caller gets no result or remote exception.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IFileInfoService extends IInterface {
    void configNetwork(int requestTimeoutInS, boolean onlyUploadInWifi, boolean onlyDownloadInWifi, boolean wifiSync) throws RemoteException;

    void setPartSyncDepth(int dirId, int depth) throws RemoteException;

    public static abstract class Stub extends Binder implements IFileInfoService {
        private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IFileInfoService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IFileInfoService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            return (localInterface == null || !(localInterface instanceof IFileInfoService)) ? new Proxy(binder) : (IFileInfoService) localInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Starts true and is cleared only when the fourth int of a code-2 transaction is 0, so
            // any non-zero value, not just 1, reads as true.
            boolean wifiSync = true;
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the first int read becomes dirId
                    // and the second becomes depth, matching the write order in
                    // Proxy.setPartSyncDepth.
                    setPartSyncDepth(data.readInt(), data.readInt());
                    return true;
                case 2:
                    boolean onlyUploadInWifi;
                    boolean onlyDownloadInWifi;
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans travel as ints: Proxy writes 1 or 0, and here any non-zero value is
                    // taken as true.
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

        private static class Proxy implements IFileInfoService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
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
                    // Code 1 pairs with case 1 in onTransact, and no reply Parcel is obtained
                    // because the call is one-way.
                    this.mRemote.transact(1, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void configNetwork(int requestTimeoutInS, boolean onlyUploadInWifi, boolean onlyDownloadInWifi, boolean wifiSync) throws RemoteException {
                // Starts at 1 and drops to 0 when onlyDownloadInWifi is false, giving the same 1/0
                // encoding as the other two booleans.
                int onlyDownloadFlag = 1;
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.sybedor.android.service.aidl.IFileInfoService");
                    data.writeInt(requestTimeoutInS);
                    data.writeInt(onlyUploadInWifi ? 1 : 0);
                    if (!onlyDownloadInWifi) {
                        onlyDownloadFlag = 0;
                    }
                    data.writeInt(onlyDownloadFlag);
                    data.writeInt(wifiSync ? 1 : 0);
                    // Code 2 with flag 1 sends one-way, and the stub reads timeout, upload,
                    // download and wifiSync in exactly this write order.
                    this.mRemote.transact(2, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
