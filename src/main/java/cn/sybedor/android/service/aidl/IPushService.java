/*
 * Exposes one boolean setting over Binder through a one-way setter and a blocking getter.
 * Stub.asInterface returns the Stub itself in-process or a Proxy otherwise. The setter sends the
 * value as an int under code 1 and returns at once. The getter sends code 2, waits for the reply,
 * rethrows any remote exception and decodes the int back to a boolean.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IPushService extends IInterface
{
  public abstract boolean isOnlyUseWifi()
    throws RemoteException;

  public abstract void setOnlyUseWifi(boolean onlyUseWifi)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements IPushService
  {
    private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IPushService";

    public Stub()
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
          service = new Proxy(binder);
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
        // Any nonzero int is read as true. No reply is written because the Proxy sends this call
        // one-way.
        setOnlyUseWifi(data.readInt() != 0);
        break;
      case 2:
      {
        data.enforceInterface("cn.sybedor.android.service.aidl.IPushService");
        boolean onlyUseWifi = isOnlyUseWifi();
        // Written before the value because Proxy.isOnlyUseWifi calls readException before reading
        // the int.
        reply.writeNoException();
        // The boolean is encoded as 1 for true and 0 for false, which the Proxy decodes with != 0.
        reply.writeInt(onlyUseWifi ? 1 : 0);
        break;
      }
      case 1598968902:
        reply.writeString("cn.sybedor.android.service.aidl.IPushService");
        break;
      default:
        handled = super.onTransact(code, data, reply, flags);
        break;
      }
      return handled;
    }

    private static class Proxy
      implements IPushService
    {
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public String getInterfaceDescriptor()
      {
        return "cn.sybedor.android.service.aidl.IPushService";
      }

      public boolean isOnlyUseWifi()
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("cn.sybedor.android.service.aidl.IPushService");
          // Flag 0 makes the call block until the Stub has written its reply.
          this.mRemote.transact(2, data, reply, 0);
          reply.readException();
          // Decodes the int written by the Stub: any nonzero value yields true, and 0 keeps the
          // default false.
          int i = reply.readInt();
          if (i != 0)
            result = true;
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void setOnlyUseWifi(boolean onlyUseWifi)
        throws RemoteException
      {
        // Starts as 0 for false and is set to 1 only for true, the encoding the Stub reads back
        // with != 0.
        int i = 0;
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("cn.sybedor.android.service.aidl.IPushService");
          if (onlyUseWifi)
            i = 1;
          data.writeInt(i);
          // Flag 1 makes the setter one-way, so it passes no reply Parcel and returns before the
          // value is applied on the other side.
          this.mRemote.transact(1, data, null, 1);
          return;
        }
        finally
        {
          data.recycle();
        }
      }
    }
  }
}
