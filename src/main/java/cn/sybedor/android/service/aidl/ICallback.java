/*
 * Defines a one-method Binder interface that delivers a Result to a receiver, possibly in another
 * process. Stub is the receiving side: a subclass implements done, and onTransact unpacks incoming
 * transaction 1 into a call to it. Proxy is the sending side: it packs the Result into a Parcel
 * and sends transaction 1 one-way, so the caller does not wait for done to finish. asInterface
 * chooses between them, returning the local object in-process and a Proxy otherwise.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICallback extends IInterface {
    void done(Result result) throws RemoteException;

    public static abstract class Stub extends Binder implements ICallback {
        private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.ICallback";

        public Stub() {
            // Registering the descriptor here is what lets queryLocalInterface in asInterface
            // return this same object when caller and implementation share a process.
            attachInterface(this, DESCRIPTOR);
        }

        public static ICallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            return (localInterface == null || !(localInterface instanceof ICallback)) ? new Proxy(binder) : (ICallback) localInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    Result result;
                    data.enforceInterface(DESCRIPTOR);
                    // A leading int of 0 marks a null Result, and any other value means a
                    // parcelled Result follows, which matches what Proxy.done writes.
                    if (data.readInt() != 0) {
                        result = (Result) Result.CREATOR.createFromParcel(data);
                    } else {
                        result = null;
                    }
                    done(result);
                    return true;
                case 1598968902:
                    // interface descriptor query
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ICallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "cn.sybedor.android.service.aidl.ICallback";
            }

            @Override
            public void done(Result result) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.sybedor.android.service.aidl.ICallback");
                    if (result != null) {
                        data.writeInt(1);
                        result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flag 1 makes the call one-way, so no reply Parcel is used and an exception
                    // thrown by the receiver's done is not passed back to this caller.
                    this.mRemote.transact(1, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
