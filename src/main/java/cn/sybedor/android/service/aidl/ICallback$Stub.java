package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class ICallback$Stub extends Binder implements ICallback {
    private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.ICallback";

    public ICallback$Stub() {
        // Registering this object lets queryLocalInterface find it, so callers in the same process
        // skip parceling.
        attachInterface(this, DESCRIPTOR);
    }

    public static ICallback asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
        // A null binder gives null. A local ICallback is returned directly, and any other binder
        // is wrapped in a proxy.
        return (localInterface == null || !(localInterface instanceof ICallback)) ? new ICallback$Stub$Proxy(binder) : (ICallback) localInterface;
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
                // Throws if the parcel's interface token does not match this descriptor.
                data.enforceInterface(DESCRIPTOR);
                // Any nonzero flag means a Result was written. Zero delivers null to done().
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
}
