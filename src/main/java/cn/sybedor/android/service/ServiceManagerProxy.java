package cn.sybedor.android.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class ServiceManagerProxy implements IServiceManager {
    private IBinder mRemote;
    
    ServiceManagerProxy(IBinder remote) {
        mRemote = remote;
    }
    
    public IBinder asBinder() {
        return mRemote;
    }
    
    @Override
    public void addService(String who, IBinder handle) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            // The token must equal the stub's DESCRIPTOR or enforceInterface rejects the call.
            data.writeInterfaceToken("cn.sybedor.android.service.IServiceManager");
            data.writeString(who);
            data.writeStrongBinder(handle);
            // One-way call: it returns without waiting, so there is no reply parcel and remote
            // exceptions are not reported back.
            mRemote.transact(IServiceManager$Stub.TRANSACTION_addService, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    @Override
    public IBinder getService(String who) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        IBinder res;
        try {
            data.writeInterfaceToken("cn.sybedor.android.service.IServiceManager");
            data.writeString(who);
            mRemote.transact(IServiceManager$Stub.TRANSACTION_getService, data, reply, 0);
            // Throws any exception the remote side wrote. Reads must follow the stub's order:
            // exception header first, then the binder.
            reply.readException();
            res = reply.readStrongBinder();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return res;
    }
    
    public String getInterfaceDescriptor() {
        return "cn.sybedor.android.service.IServiceManager";
    }
    
}
