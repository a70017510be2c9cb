package cn.sybedor.android.service.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class IPushService$Stub$Proxy
  implements IPushService
{
  private IBinder mRemote;

  IPushService$Stub$Proxy(IBinder remote)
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
      // Waits for the reply. Code 2 must match the Stub's isOnlyUseWifi case.
      this.mRemote.transact(2, data, reply, 0);
      reply.readException();
      // The boolean travels as an int, and any nonzero value reads as true.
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
    // true is sent as 1 and false as 0, matching the Stub's nonzero test.
    int i = 0;
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.service.aidl.IPushService");
      if (onlyUseWifi)
        i = 1;
      data.writeInt(i);
      // One-way, so no reply parcel is obtained and remote errors are not reported.
      this.mRemote.transact(1, data, null, 1);
      return;
    }
    finally
    {
      data.recycle();
    }
  }
}
