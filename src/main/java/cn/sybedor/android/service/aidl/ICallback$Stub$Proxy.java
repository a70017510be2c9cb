package cn.sybedor.android.service.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class ICallback$Stub$Proxy implements ICallback {
    private IBinder mRemote;

    ICallback$Stub$Proxy(IBinder remote) {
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
    public void done(Result result) {
        try {
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken("cn.sybedor.android.service.aidl.ICallback");
                // A leading 1 or 0 tells the stub whether a Result follows. The stub reads this
                // flag before it unparcels anything.
                if (result != null) {
                    data.writeInt(1);
                    result.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                // Flag 1 sends the call one-way. There is no reply parcel, and the sender does not
                // block on the receiver.
                this.mRemote.transact(1, data, null, 1);
            } finally {
                data.recycle();
            }
        } catch (RemoteException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it, since done() has no throws clause
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
