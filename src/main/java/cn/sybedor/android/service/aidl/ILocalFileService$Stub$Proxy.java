package cn.sybedor.android.service.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class ILocalFileService$Stub$Proxy
  implements ILocalFileService
{
  private IBinder mRemote;

  ILocalFileService$Stub$Proxy(IBinder remote)
  {
    this.mRemote = remote;
  }

  public IBinder asBinder()
  {
    return this.mRemote;
  }

  public void clean(String key, boolean flag, ICallback callback)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.service.aidl.ILocalFileService");
      data.writeString(key);
      data.writeInt(flag ? 1 : 0);
      // A null callback goes as a null binder, and the Stub's asInterface turns it back into null.
      data.writeStrongBinder(callback != null ? callback.asBinder() : null);
      // One-way, so there is no reply parcel and clean cannot surface remote exceptions.
      this.mRemote.transact(5, data, null, 1);
      return;
    }
    finally
    {
      data.recycle();
    }
  }

  public FileStoreInfo getInfo(String key, String name)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.service.aidl.ILocalFileService");
      data.writeString(key);
      data.writeString(name);
      // Flag 0 waits for the reply. The codes here must match the Stub's switch, where getInfo is
      // 2.
      this.mRemote.transact(2, data, reply, 0);
      // Rethrows an exception written by the service, before any result is read.
      reply.readException();
      FileStoreInfo info;
      // A leading int marks presence: 0 means the service returned null.
      if (reply.readInt() != 0)
        info = (FileStoreInfo)FileStoreInfo.CREATOR.createFromParcel(reply);
      else
        info = null;
      return info;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }

  public String getInterfaceDescriptor()
  {
    return "cn.sybedor.android.service.aidl.ILocalFileService";
  }

  public String getSavePath(String key, String name)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.service.aidl.ILocalFileService");
      data.writeString(key);
      data.writeString(name);
      this.mRemote.transact(1, data, reply, 0);
      reply.readException();
      String savePath = reply.readString();
      return savePath;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }

  public void updateInfo(String key, FileStoreInfo info)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.service.aidl.ILocalFileService");
      data.writeString(key);
      // The presence marker goes first so the Stub can tell a null info apart from an empty one.
      if (info != null)
      {
        data.writeInt(1);
        info.writeToParcel(data, 0);
      }
      else
        data.writeInt(0);
      this.mRemote.transact(3, data, reply, 0);
      reply.readException();
      // Nonzero only when info was sent, because the Stub echoes back what it received. The
      // returned fields overwrite the caller's object in place.
      if (reply.readInt() != 0)
        info.readFromParcel(reply);
      return;
    }
    finally
    {
      // Reply is recycled before data. Both go back to the pool even if transact or readException
      // throws.
      reply.recycle();
      data.recycle();
    }
  }

  public void updateInfoWithCallback(String key, FileStoreInfo info, ICallback callback)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.service.aidl.ILocalFileService");
      data.writeString(key);
      if (info != null)
      {
        data.writeInt(1);
        info.writeToParcel(data, 0);
      }
      else
        data.writeInt(0);
      // The callback binder follows info, which is the order the Stub reads them in.
      data.writeStrongBinder(callback != null ? callback.asBinder() : null);
      this.mRemote.transact(4, data, reply, 0);
      reply.readException();
      if (reply.readInt() != 0)
        info.readFromParcel(reply);
      return;
    }
    finally
    {
      reply.recycle();
      data.recycle();
    }
  }
}
