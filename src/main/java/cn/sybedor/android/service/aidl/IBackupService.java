/*
 * Lets a client read and change an account's backup settings across Binder. Each Proxy method goes
 * through call, which writes the interface token and the account, then a flagged BakInfo, a
 * boolean as 0 or 1, or nothing for getUserConfig. It sends codes 1 to 6 and waits for the reply.
 * Stub.onTransact reads the same layout in the same order and dispatches by code, so the codes and
 * field order must change on both sides together. Every reply starts with the exception header,
 * and only getUserConfig adds a flagged UserBakConfig after it.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * An account's backup settings: the folders backed up, the switch, and Wi-Fi only. Every call
 * waits for the service's reply.
 */
public interface IBackupService extends IInterface {
    UserBakConfig getUserConfig(String account) throws RemoteException;

    void insert(String account, BakInfo info) throws RemoteException;

    void remove(String account, BakInfo info) throws RemoteException;

    void update(String account, BakInfo info) throws RemoteException;

    void setEnabled(String account, boolean enabled) throws RemoteException;

    void setOnlyWifi(String account, boolean onlyWifi) throws RemoteException;

    public static abstract class Stub extends Binder implements IBackupService {
        private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IBackupService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBackupService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            return (localInterface instanceof IBackupService) ? (IBackupService) localInterface : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 6 are left to Binder's own handling.
            if (code < 1 || code > 6) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // All six transactions send the account right after the token, so it is read once
            // before dispatch.
            String account = data.readString();
            if (code == 1) {
                UserBakConfig config = getUserConfig(account);
                reply.writeNoException();
                // Written after writeNoException so that the proxy's readException comes first. A
                // null config goes out as flag 0 and is read back as null.
                writeParcelable(reply, config);
                return true;
            }
            if (code <= 4) {
                // Flag 0 means the proxy sent null, and insert, remove or update then receives a
                // null info.
                BakInfo info = data.readInt() != 0 ? (BakInfo) BakInfo.CREATOR.createFromParcel(data) : null;
                if (code == 2) {
                    insert(account, info);
                } else if (code == 3) {
                    remove(account, info);
                } else {
                    update(account, info);
                }
            } else if (code == 5) {
                // Booleans travel as an int and any nonzero value reads as true; the proxy writes
                // 1 for true and 0 for false.
                setEnabled(account, data.readInt() != 0);
            } else {
                setOnlyWifi(account, data.readInt() != 0);
            }
            // Even void calls write the header, because the proxy calls readException on every
            // reply.
            reply.writeNoException();
            return true;
        }

        /**
         * A presence flag (1 or 0) and then the value, as the other interfaces send Parcelables.
         */
        static void writeParcelable(Parcel parcel, Parcelable value) {
            // Flag 1 means the value's fields follow, so a reader must check the flag before
            // calling a CREATOR.
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, 0);
            } else {
                parcel.writeInt(0);
            }
        }

        private static class Proxy implements IBackupService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Sends code with the account and then the value (a BakInfo or a boolean); the reply
             * is returned read past its exception header, for the caller to read and recycle.
             */
            private Parcel call(int code, String account, Object value) throws RemoteException {
                Parcel data = Parcel.obtain();
                // Unlike data, the reply is not recycled in finally, because on success the caller
                // still reads from it.
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(account);
                    // Booleans from setEnabled and setOnlyWifi take this branch. Code 1 sends
                    // nothing after the account, and codes 2 to 4 send the BakInfo, null included,
                    // through writeParcelable.
                    if (value instanceof Boolean) {
                        data.writeInt(((Boolean) value) ? 1 : 0);
                    } else if (code != 1) {
                        writeParcelable(data, (BakInfo) value);
                    }
                    this.mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply, so a failed call
                    // surfaces here instead of returning a reply.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public UserBakConfig getUserConfig(String account) throws RemoteException {
                // Passing null as the value makes call send only the account for code 1.
                Parcel reply = call(1, account, null);
                try {
                    // Mirrors the stub's writeParcelable: it reads the flag, then either the
                    // fields or nothing, giving null on flag 0.
                    return reply.readInt() != 0 ? (UserBakConfig) UserBakConfig.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void insert(String account, BakInfo info) throws RemoteException {
                // Nothing follows the exception header in a void reply, so it is recycled at once.
                call(2, account, info).recycle();
            }

            @Override
            public void remove(String account, BakInfo info) throws RemoteException {
                call(3, account, info).recycle();
            }

            @Override
            public void update(String account, BakInfo info) throws RemoteException {
                call(4, account, info).recycle();
            }

            @Override
            public void setEnabled(String account, boolean enabled) throws RemoteException {
                call(5, account, enabled).recycle();
            }

            @Override
            public void setOnlyWifi(String account, boolean onlyWifi) throws RemoteException {
                call(6, account, onlyWifi).recycle();
            }
        }
    }
}
