package cn.sybedor.android.service.aidl;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side: each method writes its arguments in exactly the order the stub reads them, under a
 * fixed code from 1 to 5.
 */
class IThumbService$Stub$Proxy
  implements IThumbService
{
  private IBinder mRemote;

  IThumbService$Stub$Proxy(IBinder remote)
  {
    this.mRemote = remote;
  }

  public IBinder asBinder()
  {
    return this.mRemote;
  }

  public void configCacheSize(boolean toSDcard, long maxSize, int maxNum)
    throws RemoteException
  {
    int toSDcardValue = 1;
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.service.aidl.IThumbService");
      // The boolean travels as an int, 1 for true and 0 for false.
      if (!toSDcard)
        toSDcardValue = 0;
      data.writeInt(toSDcardValue);
      data.writeLong(maxSize);
      data.writeInt(maxNum);
      // Flag 1 makes the call one-way: there is no reply parcel, it returns without waiting, and
      // exceptions thrown in the service never reach the caller.
      this.mRemote.transact(1, data, null, 1);
      return;
    }
    finally
    {
      data.recycle();
    }
  }

  public void configDefaultThumbSize(int type, int ratio)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.service.aidl.IThumbService");
      data.writeInt(type);
      data.writeInt(ratio);
      this.mRemote.transact(2, data, null, 1);
    }
    finally
    {
      data.recycle();
    }
  }

  public void configNetwork(int type, int param)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.service.aidl.IThumbService");
      data.writeInt(type);
      data.writeInt(param);
      this.mRemote.transact(3, data, null, 1);
    }
    finally
    {
      data.recycle();
    }
  }

  public String fetchThumb(String localPath, String cloudPath, String hash, int width, int type)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.service.aidl.IThumbService");
      data.writeString(localPath);
      data.writeString(cloudPath);
      data.writeString(hash);
      data.writeInt(width);
      data.writeInt(type);
      // Flag 0 makes this call synchronous, so a reply is filled in.
      this.mRemote.transact(4, data, reply, 0);
      // Rethrows any exception the service reported. It must run before the string is read because
      // it consumes the reply header.
      reply.readException();
      String result = reply.readString();
      return result;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }

  public String getInterfaceDescriptor()
  {
    return "cn.sybedor.android.service.aidl.IThumbService";
  }

  public void loadThumb(String localPath, String cloudPath, String hash, int width, int type, Bundle extra, ICallback call)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.service.aidl.IThumbService");
      data.writeString(localPath);
      data.writeString(cloudPath);
      data.writeString(hash);
      data.writeInt(width);
      data.writeInt(type);
      // Presence marker: 1 followed by the bundle, or 0 alone. The stub reads the marker first.
      if (extra != null)
      {
        data.writeInt(1);
        extra.writeToParcel(data, 0);
      }
      else
      {
        data.writeInt(0);
      }
      IBinder callbackBinder = null;
      if (call != null)
        callbackBinder = call.asBinder();
      // A null callback is sent as a null binder, which the stub turns back into a null callback.
      data.writeStrongBinder(callbackBinder);
      this.mRemote.transact(5, data, null, 1);
    }
    finally
    {
      data.recycle();
    }
  }
}
