/*
 * Defines a Binder interface through which a client asks a service to carry out file operations,
 * and every call but cancelAction also hands over an ICallback. Each Proxy method writes the
 * interface token, its arguments in parameter order and then any binders into a Parcel, makes a
 * blocking transaction under its own code, and reads a status header followed by an int.
 * Stub.onTransact reverses this, rebuilding binders as ICallback or IProgressListener objects,
 * calling the subclass's method, then writing the header and the int. Codes and field order must
 * match on both sides, because the Parcel holds only raw values in sequence.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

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

    public static abstract class Stub extends Binder implements IFileOperService {
        private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IFileOperService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * When the binder lives in this process, queryLocalInterface finds the Stub registered in
         * the constructor and calls go straight to it without parcelling; for a remote binder a
         * Proxy is built around it.
         */
        public static IFileOperService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            return (localInterface == null || !(localInterface instanceof IFileOperService)) ? new Proxy(binder) : (IFileOperService) localInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Shared by cases 1 to 9, each of which passes the service method's int back to the
            // caller unchanged.
            int result;
            switch (code) {
                case 1:
                    // Throws if the caller's interface token is not this descriptor, so a Parcel
                    // meant for another interface is never parsed as a delete.
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read left to right, so parentDir comes first, then fileName,
                    // then the callback; a null binder from the caller becomes a null ICallback
                    // through asInterface.
                    result = delete(data.readString(), data.readString(), ICallback.Stub.asInterface(data.readStrongBinder()));
                    // The no-exception header must come before the int, because Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads three strings before the binder; the copy and move cases share this
                    // layout and differ only in their code.
                    result = copy(data.readString(), data.readString(), data.readString(), ICallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    result = move(data.readString(), data.readString(), data.readString(), ICallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 4:
                    data.enforceInterface(DESCRIPTOR);
                    // Two binders arrive in a row, the callback first and the listener second,
                    // matching the order in which Proxy.documentView writes them.
                    result = documentView(data.readString(), data.readString(), data.readString(), ICallback.Stub.asInterface(data.readStrongBinder()), IProgressListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 5:
                    data.enforceInterface(DESCRIPTOR);
                    result = mkdirs(data.readString(), data.readString(), ICallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 6:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads parentDir, fileName and friends in the order Proxy.shareTo writes
                    // them.
                    result = shareTo(data.readString(), data.readString(), data.readString(), ICallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 7:
                    data.enforceInterface(DESCRIPTOR);
                    // Four strings precede the binder: for shareLink("a", "b", "p", "e", cb) the
                    // reads yield parentDir a, fileName b, password p and expire e, then cb.
                    result = shareLink(data.readString(), data.readString(), data.readString(), data.readString(), ICallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 8:
                    data.enforceInterface(DESCRIPTOR);
                    result = syncFile(data.readString(), data.readString(), ICallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 9:
                    data.enforceInterface(DESCRIPTOR);
                    result = generateDownlondLink(data.readString(), data.readString(), ICallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 10:
                    data.enforceInterface(DESCRIPTOR);
                    // Written as 1 for true and 0 for false after the header; this is the only
                    // case whose reply value comes from a boolean method.
                    boolean cancelAction = cancelAction(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(cancelAction ? 1 : 0);
                    return true;
                case 1598968902:
                    // interface descriptor query
                    reply.writeString(DESCRIPTOR);
                    return true;
                // Codes not handled above, other than the descriptor query, fall through to
                // Binder's default handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side implementation that forwards each call over mRemote; every method blocks
         * until the service's onTransact has written its reply.
         */
        private static class Proxy implements IFileOperService {
            private IBinder mRemote;

            /**
             * Holds the remote binder for the proxy's lifetime; asBinder returns it, so passing a
             * Proxy back through a Parcel sends the original remote object.
             */
            Proxy(IBinder remote) {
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
                // Stays null when no callback is given; writeStrongBinder then writes a null
                // binder, which the stub reads back as a null ICallback.
                IBinder callbackBinder = null;
                Parcel data = Parcel.obtain();
                // A reply Parcel is needed here, unlike in the one-way interfaces, because the
                // call waits for an int back.
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.sybedor.android.service.aidl.IFileOperService");
                    data.writeString(parentDir);
                    data.writeString(fileName);
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    // Flag 0 makes the call blocking; code 1 must match case 1 in onTransact,
                    // which reads exactly these two strings and one binder.
                    this.mRemote.transact(1, data, reply, 0);
                    // Rethrows any exception the service side recorded in the reply header; on
                    // success it only consumes the no-exception marker, so readInt lands on the
                    // result.
                    reply.readException();
                    int result = reply.readInt();
                    return result;
                } finally {
                    // Both Parcels go back to the pool even when transact or readException throws.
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
                    // Code 2; the three strings must stay in parentDir, targetDir, fileName order
                    // because the stub reads them by position into copy's parameters.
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
                    // Code 3 must not be reused for another layout, since case 3 in onTransact
                    // reads three strings and a binder before calling move.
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
                    // The callback is written first and the listener second; either may be null,
                    // and it is then read back as null on the stub side.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    if (listener != null) {
                        listenerBinder = listener.asBinder();
                    }
                    data.writeStrongBinder(listenerBinder);
                    // Code 4 carries three strings and two binders and is the only transaction
                    // here that carries a progress listener.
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
                    // Code 5 shares delete's layout of two strings and a binder, so swapping codes
                    // 1 and 5 would turn a mkdirs into a delete.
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
                    // Code 6; friends is sent as a single string, in whatever form the caller
                    // built it.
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
                    data.writeString(password);
                    data.writeString(expire);
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    // Code 7 is the only call with four strings; reordering password and expire
                    // here without changing the stub would swap them on the service side.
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
                    // Code 8 sends syncFolder and relationPath where delete and mkdirs send
                    // parentDir and fileName, in the same two-strings-plus-binder layout.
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
                    // Code 9 uses the same layout as syncFile, so the code alone selects which
                    // method the stub calls.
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
                    // Only the task id is sent; no callback is involved, and the answer comes back
                    // in the reply.
                    data.writeInt(taskId);
                    this.mRemote.transact(10, data, reply, 0);
                    reply.readException();
                    // Any non-zero int is read as true, so a reply of 1 gives true and a reply of
                    // 0 leaves cancelled false.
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
    }
}
