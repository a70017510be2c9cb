package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service side of the five calls. Codes 1 to 5 must stay in step with the Proxy.
 */
public abstract class ILocalFileService$Stub extends Binder
  implements ILocalFileService
{
  private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.ILocalFileService";

  public ILocalFileService$Stub()
  {
    attachInterface(this, "cn.sybedor.android.service.aidl.ILocalFileService");
  }

  public static ILocalFileService asInterface(IBinder binder)
  {
    ILocalFileService service;
    if (binder == null)
      service = null;
    else
    {
      IInterface localInterface = binder.queryLocalInterface("cn.sybedor.android.service.aidl.ILocalFileService");
      if ((localInterface != null) && ((localInterface instanceof ILocalFileService)))
        service = (ILocalFileService)localInterface;
      else
        service = new ILocalFileService$Stub$Proxy(binder);
    }
    return service;
  }

  public IBinder asBinder()
  {
    return this;
  }

  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
    throws RemoteException
  {
    // Shared by cases 3 and 4. It stays null when the caller sent no info, so the implementation
    // gets null and 0 is replied.
    FileStoreInfo info = null;
    boolean handled = true;
    switch (code)
    {
    case 1:
    {
      data.enforceInterface("cn.sybedor.android.service.aidl.ILocalFileService");
      String savePath = getSavePath(data.readString(), data.readString());
      // Marks success so the Proxy's readException passes on to the result.
      reply.writeNoException();
      reply.writeString(savePath);
      break;
    }
    case 2:
    {
      data.enforceInterface("cn.sybedor.android.service.aidl.ILocalFileService");
      FileStoreInfo storedInfo = getInfo(data.readString(), data.readString());
      reply.writeNoException();
      if (storedInfo != null)
      {
        reply.writeInt(1);
        // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, marking this as a returned object.
        storedInfo.writeToParcel(reply, 1);
        break;
      }
      reply.writeInt(0);
      break;
    }
    case 3:
    {
      data.enforceInterface("cn.sybedor.android.service.aidl.ILocalFileService");
      String key = data.readString();
      if (data.readInt() != 0)
        info = (FileStoreInfo)FileStoreInfo.CREATOR.createFromParcel(data);
      // The implementation may change info. The changed object is written back so the Proxy can
      // copy it into the caller's instance.
      updateInfo(key, info);
      reply.writeNoException();
      if (info != null)
      {
        reply.writeInt(1);
        info.writeToParcel(reply, 1);
        break;
      }
      reply.writeInt(0);
      break;
    }
    case 4:
    {
      data.enforceInterface("cn.sybedor.android.service.aidl.ILocalFileService");
      String key = data.readString();
      if (data.readInt() != 0)
        info = (FileStoreInfo)FileStoreInfo.CREATOR.createFromParcel(data);
      // The callback binder is read after info, matching the Proxy. A null binder reaches the
      // implementation as null.
      updateInfoWithCallback(key, info, ICallback$Stub.asInterface(data.readStrongBinder()));
      reply.writeNoException();
      if (info != null)
      {
        reply.writeInt(1);
        info.writeToParcel(reply, 1);
        break;
      }
      reply.writeInt(0);
      break;
    }
    case 5:
      // One-way call: nothing is written to reply, because the Proxy passes none.
      data.enforceInterface("cn.sybedor.android.service.aidl.ILocalFileService");
      clean(data.readString(), data.readInt() != 0, ICallback$Stub.asInterface(data.readStrongBinder()));
      break;
    // IBinder.INTERFACE_TRANSACTION: replies with the descriptor.
    case 1598968902:
      reply.writeString("cn.sybedor.android.service.aidl.ILocalFileService");
      break;
    default:
      handled = super.onTransact(code, data, reply, flags);
      break;
    }
    return handled;
  }
}
