/*
 * Binder interface for account callbacks, in the standard AIDL shape. Stub receives calls:
 * onTransact checks the interface token and dispatches codes 1 to 4 to the four methods. Proxy
 * sends calls: each method packs the token and string arguments into a parcel and transacts
 * one-way, so callers never wait and get no reply. asInterface returns the local object when the
 * binder lives in this process, and otherwise wraps it in a Proxy.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told of sign-ins, sign-outs, deleted accounts and a change of the current account. Sent
 * one-way.
 */
public interface IAccountListener extends IInterface {
    void onLogined(String account) throws RemoteException;

    void onLogout(String account) throws RemoteException;

    void onDeleteAccount(String account) throws RemoteException;

    void onCurrentAccountChanged(String oldAccount, String newAccount) throws RemoteException;

    public static abstract class Stub extends Binder implements IAccountListener {
        private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IAccountListener";

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface can return it to
            // callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IAccountListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // A same-process binder yields the Stub itself and skips parceling; a remote one is
            // wrapped in a new Proxy on every call.
            return (localInterface instanceof IAccountListener) ? (IAccountListener) localInterface : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // enforceInterface rejects a parcel whose token is not DESCRIPTOR before any
                    // string is read.
                    data.enforceInterface(DESCRIPTOR);
                    onLogined(data.readString());
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    onLogout(data.readString());
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    onDeleteAccount(data.readString());
                    return true;
                case 4:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order the Proxy writes them, old account first.
                    onCurrentAccountChanged(data.readString(), data.readString());
                    return true;
                // Answers a descriptor query by writing DESCRIPTOR into the reply.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IAccountListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Shared by all four methods: the code selects the Stub's case, and the arguments
             * follow the token in the order given.
             */
            private void send(int code, String... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    for (String arg : args) {
                        data.writeString(arg);
                    }
                    // A null reply with FLAG_ONEWAY makes the call return at once, and exceptions
                    // thrown by the remote listener are not reported back.
                    this.mRemote.transact(code, data, null, FLAG_ONEWAY);
                } finally {
                    // Recycled in finally, so the pooled parcel goes back even when transact
                    // throws.
                    data.recycle();
                }
            }

            @Override
            public void onLogined(String account) throws RemoteException {
                send(1, account);
            }

            @Override
            public void onLogout(String account) throws RemoteException {
                send(2, account);
            }

            @Override
            public void onDeleteAccount(String account) throws RemoteException {
                send(3, account);
            }

            @Override
            public void onCurrentAccountChanged(String oldAccount, String newAccount) throws RemoteException {
                send(4, oldAccount, newAccount);
            }
        }
    }
}
