/*
 * Carries the notice that an account's sign-in expired across Binder. asInterface wraps a remote
 * binder in Proxy, which writes the interface token and the account name and sends transaction 1.
 * On the receiving side, Stub.onTransact checks the token, reads the name back and calls
 * onAuthExpired. Because the call is one-way, there is no reply parcel, and the caller neither
 * waits nor sees exceptions thrown by the receiver.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told when an account's sign-in has expired. Sent one-way.
 */
public interface IAuthExpiredListener extends IInterface {
    void onAuthExpired(String account) throws RemoteException;

    public static abstract class Stub extends Binder implements IAuthExpiredListener {
        private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IAuthExpiredListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAuthExpiredListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // When the binder lives in this process, queryLocalInterface returns the Stub itself
            // and calls go straight to it without parcelling; otherwise a Proxy is built around
            // the binder.
            return (localInterface instanceof IAuthExpiredListener) ? (IAuthExpiredListener) localInterface : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    onAuthExpired(data.readString());
                    return true;
                // Answers the framework's descriptor query with DESCRIPTOR.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IAuthExpiredListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void onAuthExpired(String account) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(account);
                    // The reply is null and FLAG_ONEWAY is set, so transact returns without
                    // waiting. The token-then-string order must match what case 1 reads.
                    this.mRemote.transact(1, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
