/*
 * Defines the Binder IPC contract for a thumbnail service. Callers get an implementation through
 * Stub.asInterface. In the same process this is the service object itself. Otherwise it is a Proxy
 * that writes each call's arguments into a Parcel and sends it with a numeric transaction code.
 * The service extends Stub, and onTransact reads the arguments back in the same order and calls
 * the matching method. Only fetchThumb waits for a reply; the config calls and loadThumb are
 * one-way, so loadThumb can only report a result through the ICallback binder it carries.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IThumbService extends IInterface
{
    public String fetchThumb(String localPath, String cloudPath, String hash,
            int width, int type) throws RemoteException;

    public void loadThumb(String localPath, String cloudPath, String hash,
            int width, int type, Bundle extra, ICallback call)
            throws RemoteException;

    public void configCacheSize(boolean toSDcard, long maxSize, int maxNum)
            throws RemoteException;

    public void configNetwork(int type, int param) throws RemoteException;

    public void configDefaultThumbSize(int type, int ratio)
            throws RemoteException;

  public static abstract class Stub extends Binder
    implements IThumbService
  {
    private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IThumbService";

    public Stub()
    {
      attachInterface(this, "cn.sybedor.android.service.aidl.IThumbService");
    }

    /**
     * Returns null for a null binder, which lets callers pass through an unbound or missing
     * service without a check.
     */
    public static IThumbService asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      // This is non-null only when the binder is a Stub living in this process, since the
      // constructor attached it under this descriptor. Calls then skip parceling entirely.
      IInterface localInterface = binder.queryLocalInterface("cn.sybedor.android.service.aidl.IThumbService");
      if ((localInterface != null) && ((localInterface instanceof IThumbService)))
        return (IThumbService)localInterface;
      return new Proxy(binder);
    }

    public IBinder asBinder()
    {
      return this;
    }

    /**
     * Transaction codes 1 to 5 must match the codes each Proxy method sends. The read order for
     * each code must match that method's write order exactly, or arguments are misread.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      boolean result = true;
      switch (code)
      {
      case 1:
        // Throws SecurityException if the caller's interface token does not match, which rejects
        // parcels meant for another interface.
        data.enforceInterface("cn.sybedor.android.service.aidl.IThumbService");
        // Java evaluates arguments left to right, so the int, long, int reads line up with the
        // Proxy's writes. The flag counts as true for any nonzero value.
        configCacheSize(data.readInt() != 0, data.readLong(), data.readInt());
        break;
      case 2:
        data.enforceInterface("cn.sybedor.android.service.aidl.IThumbService");
        configDefaultThumbSize(data.readInt(), data.readInt());
        break;
      case 3:
        data.enforceInterface("cn.sybedor.android.service.aidl.IThumbService");
        configNetwork(data.readInt(), data.readInt());
        break;
      case 4:
      {
        data.enforceInterface("cn.sybedor.android.service.aidl.IThumbService");
        String localPath = data.readString();
        String cloudPath = data.readString();
        String hash = data.readString();
        int width = data.readInt();
        int type = data.readInt();
        String thumb = fetchThumb(localPath, cloudPath, hash, width, type);
        // Only this code writes a reply, because the other calls arrive one-way with no reply
        // parcel to fill.
        reply.writeNoException();
        reply.writeString(thumb);
        break;
      }
      case 5:
      {
        data.enforceInterface("cn.sybedor.android.service.aidl.IThumbService");
        String localPath = data.readString();
        String cloudPath = data.readString();
        String hash = data.readString();
        int width = data.readInt();
        int type = data.readInt();
        Bundle extra = null;
        // A leading 0 or 1 says whether a Bundle follows, mirroring the marker the Proxy writes
        // before extra.
        if (data.readInt() != 0)
          extra = Bundle.CREATOR.createFromParcel(data);
        // A null strong binder becomes a null callback, because asInterface returns null for null.
        loadThumb(localPath, cloudPath, hash, width, type, extra, ICallback.Stub.asInterface(data.readStrongBinder()));
        break;
      }
      // This is the standard Binder interface-query code; it answers with the descriptor string.
      case 1598968902:
        reply.writeString("cn.sybedor.android.service.aidl.IThumbService");
        break;
      default:
        // Unknown codes fall through to Binder's default handling, which reports them as not
        // handled.
        result = super.onTransact(code, data, reply, flags);
        break;
      }
      return result;
    }

    private static class Proxy
      implements IThumbService
    {
      /**
       * This is the remote service's binder; every call transacts on it.
       */
      private IBinder mRemote;

      Proxy(IBinder remote)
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
          if (!toSDcard)
            toSDcardValue = 0;
          data.writeInt(toSDcardValue);
          data.writeLong(maxSize);
          data.writeInt(maxNum);
          // Flag 1 makes the call one-way, so transact returns without waiting and the service's
          // exceptions never reach the caller.
          this.mRemote.transact(1, data, null, 1);
          return;
        }
        finally
        {
          // Pooled parcels must go back to the pool, and finally does this even when transact
          // throws.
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
          // Flag 0 blocks until the service replies. readException then rethrows any exception the
          // service wrote before the result string.
          this.mRemote.transact(4, data, reply, 0);
          reply.readException();
          String result = reply.readString();
          return result;
        }
        finally
        {
          // Both pooled parcels are returned whether or not the call succeeded.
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
          if (extra != null)
          {
            data.writeInt(1);
            extra.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          // A null callback is sent as a null binder, which the Stub turns back into a null
          // ICallback.
          IBinder callbackBinder = null;
          if (call != null)
            callbackBinder = call.asBinder();
          data.writeStrongBinder(callbackBinder);
          this.mRemote.transact(5, data, null, 1);
        }
        finally
        {
          data.recycle();
        }
      }
    }
  }
}
