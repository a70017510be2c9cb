package cn.sybedor.android.service.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of IFileOperService. Each method writes the interface token and then its arguments
 * in declared order, with binders last. It calls transact with flags 0, so the caller blocks until
 * the service replies.
 */
class IFileOperService$Stub$Proxy implements IFileOperService {
    private IBinder mRemote;

    IFileOperService$Stub$Proxy(IBinder remote) {
        this.mRemote = remote;
    }

    @Override
    public IBinder asBinder() {
        return this.mRemote;
    }

    public String getInterfaceDescriptor() {
        return "cn.sybedor.android.service.aidl.IFileOperService";
    }

    @Override
    public int delete(String parentDir, String fileName, ICallback callback) throws RemoteException {
        IBinder callbackBinder = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("cn.sybedor.android.service.aidl.IFileOperService");
            data.writeString(parentDir);
            data.writeString(fileName);
            // A null callback is sent as a null binder, which the stub turns back into a null
            // ICallback.
            if (callback != null) {
                callbackBinder = callback.asBinder();
            }
            data.writeStrongBinder(callbackBinder);
            // Code 1 is delete in the stub's switch. Codes 1 to 10 here must stay paired with the
            // cases there.
            this.mRemote.transact(1, data, reply, 0);
            // Rethrows any exception the service wrote, before the int result is read. Skipping
            // this step would misread the reply.
            reply.readException();
            int result = reply.readInt();
            return result;
        } finally {
            // Both parcels are recycled even when transact or readException throws.
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int copy(String parentDir, String targetDir, String fileName, ICallback callback) throws RemoteException {
        IBinder callbackBinder = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("cn.sybedor.android.service.aidl.IFileOperService");
            data.writeString(parentDir);
            data.writeString(targetDir);
            data.writeString(fileName);
            if (callback != null) {
                callbackBinder = callback.asBinder();
            }
            data.writeStrongBinder(callbackBinder);
            // copy and move send identical argument layouts, so only the code (2 versus 3) tells
            // the stub which one to run.
            this.mRemote.transact(2, data, reply, 0);
            reply.readException();
            int result = reply.readInt();
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int move(String parentDir, String targetDir, String fileName, ICallback callback) throws RemoteException {
        IBinder callbackBinder = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("cn.sybedor.android.service.aidl.IFileOperService");
            data.writeString(parentDir);
            data.writeString(targetDir);
            data.writeString(fileName);
            if (callback != null) {
                callbackBinder = callback.asBinder();
            }
            data.writeStrongBinder(callbackBinder);
            this.mRemote.transact(3, data, reply, 0);
            reply.readException();
            int result = reply.readInt();
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int documentView(String parentDir, String fileName, String viewPath, ICallback callback, IProgressListener listener) throws RemoteException {
        IBinder listenerBinder = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("cn.sybedor.android.service.aidl.IFileOperService");
            data.writeString(parentDir);
            data.writeString(fileName);
            data.writeString(viewPath);
            // The callback binder comes before the listener binder, and the stub reads them in the
            // same order. Swapping either side would wrap each binder as the wrong interface.
            data.writeStrongBinder(callback != null ? callback.asBinder() : null);
            if (listener != null) {
                listenerBinder = listener.asBinder();
            }
            data.writeStrongBinder(listenerBinder);
            this.mRemote.transact(4, data, reply, 0);
            reply.readException();
            int result = reply.readInt();
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int mkdirs(String parentDir, String fileName, ICallback callback) throws RemoteException {
        IBinder callbackBinder = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("cn.sybedor.android.service.aidl.IFileOperService");
            data.writeString(parentDir);
            data.writeString(fileName);
            if (callback != null) {
                callbackBinder = callback.asBinder();
            }
            data.writeStrongBinder(callbackBinder);
            this.mRemote.transact(5, data, reply, 0);
            reply.readException();
            int result = reply.readInt();
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int shareTo(String parentDir, String fileName, String friends, ICallback callback) throws RemoteException {
        IBinder callbackBinder = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("cn.sybedor.android.service.aidl.IFileOperService");
            data.writeString(parentDir);
            data.writeString(fileName);
            data.writeString(friends);
            if (callback != null) {
                callbackBinder = callback.asBinder();
            }
            data.writeStrongBinder(callbackBinder);
            this.mRemote.transact(6, data, reply, 0);
            reply.readException();
            int result = reply.readInt();
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int shareLink(String parentDir, String fileName, String password, String expire, ICallback callback) throws RemoteException {
        IBinder callbackBinder = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("cn.sybedor.android.service.aidl.IFileOperService");
            data.writeString(parentDir);
            data.writeString(fileName);
            // password and expire follow fileName in this order. The stub reads the four strings
            // by position, so any reordering here must be mirrored there.
            data.writeString(password);
            data.writeString(expire);
            if (callback != null) {
                callbackBinder = callback.asBinder();
            }
            data.writeStrongBinder(callbackBinder);
            this.mRemote.transact(7, data, reply, 0);
            reply.readException();
            int result = reply.readInt();
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int syncFile(String syncFolder, String relationPath, ICallback callback) throws RemoteException {
        IBinder callbackBinder = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("cn.sybedor.android.service.aidl.IFileOperService");
            data.writeString(syncFolder);
            data.writeString(relationPath);
            if (callback != null) {
                callbackBinder = callback.asBinder();
            }
            data.writeStrongBinder(callbackBinder);
            this.mRemote.transact(8, data, reply, 0);
            reply.readException();
            int result = reply.readInt();
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int generateDownlondLink(String syncFolder, String relationPath, ICallback callback) throws RemoteException {
        IBinder callbackBinder = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("cn.sybedor.android.service.aidl.IFileOperService");
            data.writeString(syncFolder);
            data.writeString(relationPath);
            if (callback != null) {
                callbackBinder = callback.asBinder();
            }
            data.writeStrongBinder(callbackBinder);
            // This layout matches syncFile exactly, so only code 9 versus 8 separates the two
            // calls.
            this.mRemote.transact(9, data, reply, 0);
            reply.readException();
            int result = reply.readInt();
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public boolean cancelAction(int taskId) throws RemoteException {
        boolean cancelled = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("cn.sybedor.android.service.aidl.IFileOperService");
            data.writeInt(taskId);
            this.mRemote.transact(10, data, reply, 0);
            reply.readException();
            // Any nonzero int means the service reported the action as cancelled.
            if (reply.readInt() != 0) {
                cancelled = true;
            }
            return cancelled;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
