package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service side of the Wi-Fi-only setting. Codes 1 and 2 must match the Proxy.
 */
public abstract class IPushService$Stub extends Binder
  implements IPushService
{
  private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IPushService";

  public IPushService$Stub()
  {
    attachInterface(this, "cn.sybedor.android.service.aidl.IPushService");
  }

  public static IPushService asInterface(IBinder binder)
  {
    IPushService service;
    if (binder == null)
      service = null;
    else
    {
      IInterface localInterface = binder.queryLocalInterface("cn.sybedor.android.service.aidl.IPushService");
      if ((localInterface != null) && ((localInterface instanceof IPushService)))
        service = (IPushService)localInterface;
      else
        service = new IPushService$Stub$Proxy(binder);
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
    boolean handled = true;
    switch (code)
    {
    case 1:
      data.enforceInterface("cn.sybedor.android.service.aidl.IPushService");
      // One-way: nothing is written to reply, because the Proxy passes none.
      setOnlyUseWifi(data.readInt() != 0);
      break;
    case 2:
    {
      data.enforceInterface("cn.sybedor.android.service.aidl.IPushService");
      boolean onlyUseWifi = isOnlyUseWifi();
      // Written before the result so the Proxy's readException finds no error and then reads the
      // int.
      reply.writeNoException();
      reply.writeInt(onlyUseWifi ? 1 : 0);
      break;
    }
    // IBinder.INTERFACE_TRANSACTION: returns the descriptor for interface queries.
    case 1598968902:
      reply.writeString("cn.sybedor.android.service.aidl.IPushService");
      break;
    default:
      handled = super.onTransact(code, data, reply, flags);
      break;
    }
    return handled;
  }
}
