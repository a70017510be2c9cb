/*
 * Marshals five calls across Binder. Two lookups take a key and a name and return a String or a
 * nullable FileStoreInfo. Two updates send a FileStoreInfo and copy the receiver's version back
 * into the caller's object. clean is a one-way call carrying a key, a boolean and an ICallback.
 * Stub.asInterface returns the Stub in-process or a Proxy otherwise. The Proxy writes arguments
 * under codes 1 to 5, and Stub.onTransact reads them in the same order and calls the abstract
 * method. For every code except 5, it then writes a no-exception header and the result.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface ILocalFileService extends IInterface
{
  public abstract void clean(String key, boolean flag, ICallback callback)
    throws RemoteException;

  public abstract FileStoreInfo getInfo(String key, String name)
    throws RemoteException;

  public abstract String getSavePath(String key, String name)
    throws RemoteException;

  public abstract void updateInfo(String key, FileStoreInfo info)
    throws RemoteException;

  public abstract void updateInfoWithCallback(String key, FileStoreInfo info, ICallback callback)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements ILocalFileService
  {
    private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.ILocalFileService";

    public Stub()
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
      // Shared by cases 3 and 4. It stays null when the caller sent the 0 flag, and that null is
      // passed on to the implementation unchanged.
      FileStoreInfo info = null;
      boolean handled = true;
      switch (code)
      {
      case 1:
      {
        data.enforceInterface("cn.sybedor.android.service.aidl.ILocalFileService");
        String savePath = getSavePath(data.readString(), data.readString());
        // The header must come before the result because Proxy.getSavePath calls readException
        // first. If getSavePath throws, the exception leaves onTransact, and Binder writes it into
        // the reply for readException to rethrow.
        reply.writeNoException();
        reply.writeString(savePath);
        break;
      }
      case 2:
      {
        data.enforceInterface("cn.sybedor.android.service.aidl.ILocalFileService");
        FileStoreInfo storedInfo = getInfo(data.readString(), data.readString());
        reply.writeNoException();
        // A null result is sent as a lone 0. Otherwise a 1 is followed by the object's fields,
        // which Proxy.getInfo rebuilds through FileStoreInfo.CREATOR.
        if (storedInfo != null)
        {
          reply.writeInt(1);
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
        // Only a nonzero flag means object fields follow, and CREATOR rebuilds them into a new
        // instance on this side.
        if (data.readInt() != 0)
          info = (FileStoreInfo)FileStoreInfo.CREATOR.createFromParcel(data);
        updateInfo(key, info);
        reply.writeNoException();
        // The object, possibly changed by updateInfo, is written back so the Proxy can copy it
        // into the caller's own instance, making the parameter work as in-out.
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
        // The callback binder is read after the FileStoreInfo because the Proxy writes it last.
        // asInterface turns a null binder back into a null callback.
        updateInfoWithCallback(key, info, ICallback.Stub.asInterface(data.readStrongBinder()));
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
      // The Proxy sends clean one-way, so this case writes neither a no-exception header nor a
      // result.
      case 5:
        data.enforceInterface("cn.sybedor.android.service.aidl.ILocalFileService");
        // The boolean travels as an int, and any nonzero value is read as true.
        clean(data.readString(), data.readInt() != 0, ICallback.Stub.asInterface(data.readStrongBinder()));
        break;
      // Answers a descriptor query with the descriptor string and no token check.
      case 1598968902:
        reply.writeString("cn.sybedor.android.service.aidl.ILocalFileService");
        break;
      default:
        // Unknown codes are left to Binder, whose result is returned as is.
        handled = super.onTransact(code, data, reply, flags);
        break;
      }
      return handled;
    }

    private static class Proxy
      implements ILocalFileService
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

      public void clean(String key, boolean flag, ICallback callback)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("cn.sybedor.android.service.aidl.ILocalFileService");
          data.writeString(key);
          data.writeInt(flag ? 1 : 0);
          // A null callback is sent as a null binder, which the Stub's asInterface maps back to
          // null.
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          // Flag 1 makes clean one-way, so no reply Parcel is used and the call returns without
          // waiting.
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
          // Flag 0 makes this a blocking call, so the reply is filled once transact returns.
          this.mRemote.transact(2, data, reply, 0);
          // Rethrows any exception the remote side recorded before the 1/0 flag and the object are
          // read.
          reply.readException();
          FileStoreInfo info;
          if (reply.readInt() != 0)
            info = (FileStoreInfo)FileStoreInfo.CREATOR.createFromParcel(reply);
          else
            info = null;
          return info;
        }
        finally
        {
          // Both pooled Parcels go back in finally, whether transact and the reads succeed or
          // throw.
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
          // The 1/0 prefix lets the Stub tell a null info from a present one, the same scheme
          // getInfo uses in the reply.
          if (info != null)
          {
            data.writeInt(1);
            info.writeToParcel(data, 0);
          }
          else
            data.writeInt(0);
          this.mRemote.transact(3, data, reply, 0);
          reply.readException();
          // With the Stub shown, the reply flag is 1 only when the Stub received a non-null
          // object, which requires info to be non-null here. readFromParcel then overwrites the
          // caller's object in place with the receiver's state.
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
          // Written after the FileStoreInfo to match the Stub's read order; a null callback
          // becomes a null binder.
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          this.mRemote.transact(4, data, reply, 0);
          reply.readException();
          // Same in-out copy as updateInfo: a nonzero flag makes the caller's info take the state
          // the receiver wrote back.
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
  }
}
