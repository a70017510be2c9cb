package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service side of IFileOperService. Subclasses implement the ten operations, and this class
 * unparcels their arguments and writes each reply.
 */
public abstract class IFileOperService$Stub extends Binder implements IFileOperService {
    private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IFileOperService";

    public IFileOperService$Stub() {
        attachInterface(this, DESCRIPTOR);
    }

    public static IFileOperService asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
        // Callers in the same process get the implementation itself, so their calls run directly
        // without going through a Parcel.
        return (localInterface == null || !(localInterface instanceof IFileOperService)) ? new IFileOperService$Stub$Proxy(binder) : (IFileOperService) localInterface;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        int result;
        switch (code) {
            case 1:
                data.enforceInterface(DESCRIPTOR);
                // Arguments are read left to right in the proxy's write order. The callback binder
                // is always last, except in documentView, where the listener follows it.
                result = delete(data.readString(), data.readString(), ICallback$Stub.asInterface(data.readStrongBinder()));
                // The exception marker must precede the result so that the proxy's readException
                // consumes it before readInt.
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            case 2:
                data.enforceInterface(DESCRIPTOR);
                result = copy(data.readString(), data.readString(), data.readString(), ICallback$Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            case 3:
                data.enforceInterface(DESCRIPTOR);
                result = move(data.readString(), data.readString(), data.readString(), ICallback$Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            case 4:
                data.enforceInterface(DESCRIPTOR);
                // The second binder is wrapped as an IProgressListener, and an absent one becomes
                // null.
                result = documentView(data.readString(), data.readString(), data.readString(), ICallback$Stub.asInterface(data.readStrongBinder()), IProgressListener$Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            case 5:
                data.enforceInterface(DESCRIPTOR);
                result = mkdirs(data.readString(), data.readString(), ICallback$Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            case 6:
                data.enforceInterface(DESCRIPTOR);
                result = shareTo(data.readString(), data.readString(), data.readString(), ICallback$Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            case 7:
                data.enforceInterface(DESCRIPTOR);
                result = shareLink(data.readString(), data.readString(), data.readString(), data.readString(), ICallback$Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            case 8:
                data.enforceInterface(DESCRIPTOR);
                result = syncFile(data.readString(), data.readString(), ICallback$Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            case 9:
                data.enforceInterface(DESCRIPTOR);
                result = generateDownlondLink(data.readString(), data.readString(), ICallback$Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            case 10:
                data.enforceInterface(DESCRIPTOR);
                boolean cancelAction = cancelAction(data.readInt());
                reply.writeNoException();
                // The boolean goes back as 1 or 0 to match the proxy's nonzero test.
                reply.writeInt(cancelAction ? 1 : 0);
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
