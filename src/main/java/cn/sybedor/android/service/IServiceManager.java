/*
 * Binder interface that registers and looks up IBinder handles by name. Stub receives incoming
 * transactions, unpacks the Parcel and calls the implementation's addService or getService. Proxy
 * packs the same arguments on the caller side and sends them through the remote binder.
 * asInterface returns the local object when caller and stub share a process, and a Proxy
 * otherwise. Both sides must agree on the descriptor, the transaction codes and the order of
 * Parcel fields.
 */
package cn.sybedor.android.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IServiceManager extends IInterface {
    public void addService(String who, IBinder handle) throws RemoteException;

    public IBinder getService(String who) throws RemoteException;

    public static abstract class Stub extends Binder implements IServiceManager {
    
        private static final String DESCRIPTOR = "cn.sybedor.android.service.IServiceManager";
    
        /**
         * These codes must match those used by Proxy.
         */
        static final int TRANSACTION_getService = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_addService = IBinder.FIRST_CALL_TRANSACTION+1;
    
        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object in the same
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }
    
        public static IServiceManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface in = obj.queryLocalInterface(DESCRIPTOR);
            // A local match skips parceling entirely; a remote binder is wrapped in a Proxy.
            if (in != null && in instanceof IServiceManager) {
                return (IServiceManager) in;
            }
            return new Proxy(obj);
        }
    
        @Override
        public IBinder asBinder() {
            return this;
        }
    
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            
                case TRANSACTION_addService: {
                    // Rejects the call if the token written by writeInterfaceToken does not match
                    // this descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    String name = data.readString();
                    IBinder service = data.readStrongBinder();
                    // Nothing is written to reply, since the Proxy sends this call one-way with no
                    // reply Parcel.
                    this.addService(name, service);
                    return true;
                }
            
                case TRANSACTION_getService: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg = data.readString();
                    IBinder res = getService(arg);
                    // The no-exception marker must come before the binder, because Proxy calls
                    // readException before readStrongBinder.
                    reply.writeNoException();
                    reply.writeStrongBinder(res);
                    return true;
                }
            
            }
            // Unknown codes fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }
    

        private static class Proxy implements IServiceManager {
            private IBinder mRemote;
    
            Proxy(IBinder remote) {
                mRemote = remote;
            }
    
            public IBinder asBinder() {
                return mRemote;
            }
    
            @Override
            public void addService(String who, IBinder handle) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.sybedor.android.service.IServiceManager");
                    data.writeString(who);
                    data.writeStrongBinder(handle);
                    // FLAG_ONEWAY returns without waiting for the remote side, so errors there
                    // never reach the caller.
                    mRemote.transact(Stub.TRANSACTION_addService, data, null, IBinder.FLAG_ONEWAY);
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
                    mRemote.transact(Stub.TRANSACTION_getService, data, reply, 0);
                    reply.readException();
                    res = reply.readStrongBinder();
                } finally {
                    // Both parcels are recycled even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }
    
            /**
             * Returns the same string as Stub's DESCRIPTOR.
             */
            public String getInterfaceDescriptor() {
                return "cn.sybedor.android.service.IServiceManager";
            }
    
        }
    }
}
