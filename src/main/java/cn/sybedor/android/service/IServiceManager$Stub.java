package cn.sybedor.android.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IServiceManager$Stub extends Binder implements IServiceManager {
    
    private static final String DESCRIPTOR = "cn.sybedor.android.service.IServiceManager";
    
    /**
     * These codes must match those used by ServiceManagerProxy.
     */
    static final int TRANSACTION_getService = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_addService = IBinder.FIRST_CALL_TRANSACTION+1;
    
    public IServiceManager$Stub() {
        // Registers this object as its own local interface, so asInterface in the same process
        // returns it without a proxy.
        this.attachInterface(this, DESCRIPTOR);
    }
    
    public static IServiceManager asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        IInterface in = obj.queryLocalInterface(DESCRIPTOR);
        if (in != null && in instanceof IServiceManager) {
            return (IServiceManager) in;
        }
        // The binder lives in another process, so calls are wrapped and marshalled through
        // Parcels.
        return new ServiceManagerProxy(obj);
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
                data.enforceInterface(DESCRIPTOR);
                String name = data.readString();
                IBinder service = data.readStrongBinder();
                // Nothing is written to the reply, because the proxy sends this call one-way.
                this.addService(name, service);
                return true;
            }
            
            case TRANSACTION_getService: {
                data.enforceInterface(DESCRIPTOR);
                String arg = data.readString();
                IBinder res = getService(arg);
                reply.writeNoException();
                reply.writeStrongBinder(res);
                return true;
            }
            
        }
        // Unknown codes fall through to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }
    
}
