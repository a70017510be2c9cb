package cn.sybedor.android.service.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class IHandlerListener$Stub$Proxy
  implements IHandlerListener
{
  /**
   * Remote end handed over by asInterface, usually a binder in another process.
   */
  private IBinder mRemote;

  IHandlerListener$Stub$Proxy(IBinder remote)
  {
    this.mRemote = remote;
  }

  public IBinder asBinder()
  {
    return this.mRemote;
  }

  public void fail(String key, int code)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      // The token must be written first, because the Stub's enforceInterface reads it before any
      // argument.
      data.writeInterfaceToken("cn.sybedor.android.service.aidl.IHandlerListener");
      data.writeString(key);
      data.writeInt(code);
      // Flag 1 makes the call one-way: there is no reply parcel, the call returns before the
      // listener runs, and remote exceptions never come back. Code 3 must match the fail case in
      // the Stub.
      this.mRemote.transact(3, data, null, 1);
      return;
    }
    finally
    {
      // Recycled in finally so the pooled parcel goes back even when transact throws.
      data.recycle();
    }
  }

  public String getInterfaceDescriptor()
  {
    return "cn.sybedor.android.service.aidl.IHandlerListener";
  }

  public void start(String key, int code)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.service.aidl.IHandlerListener");
      data.writeString(key);
      data.writeInt(code);
      this.mRemote.transact(1, data, null, 1);
      return;
    }
    finally
    {
      data.recycle();
    }
  }

  public void success(String key, int code)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.service.aidl.IHandlerListener");
      data.writeString(key);
      data.writeInt(code);
      this.mRemote.transact(2, data, null, 1);
      return;
    }
    finally
    {
      data.recycle();
    }
  }
}
