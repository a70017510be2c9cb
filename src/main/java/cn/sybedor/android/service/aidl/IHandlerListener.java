/*
 * Sends three one-way notifications, start, success and fail, across Binder, each carrying a
 * string key and an int code. Stub.asInterface gives an in-process caller the Stub object itself
 * and a remote caller a Proxy. The Proxy packs the arguments into a Parcel and sends them under
 * transaction codes 1, 2 and 3. On the receiving side, Stub.onTransact checks the interface token,
 * reads the arguments back and calls the matching abstract method. The Proxy's write order and
 * codes must stay identical to the Stub's read order and cases.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IHandlerListener extends IInterface
{
  public abstract void fail(String key, int code)
    throws RemoteException;

  public abstract void start(String key, int code)
    throws RemoteException;

  public abstract void success(String key, int code)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements IHandlerListener
  {
    private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IHandlerListener";

    public Stub()
    {
      // Registers this object under the descriptor, so queryLocalInterface on it returns the
      // object itself and asInterface can skip the Proxy for callers in the same process.
      attachInterface(this, "cn.sybedor.android.service.aidl.IHandlerListener");
    }

    public static IHandlerListener asInterface(IBinder binder)
    {
      IHandlerListener listener;
      if (binder == null)
        listener = null;
      else
      {
        // A non-null result means the binder is a local object; the instanceof check makes the
        // cast safe before the Proxy is bypassed.
        IInterface localInterface = binder.queryLocalInterface("cn.sybedor.android.service.aidl.IHandlerListener");
        if ((localInterface != null) && ((localInterface instanceof IHandlerListener)))
          listener = (IHandlerListener)localInterface;
        else
          listener = new Proxy(binder);
      }
      return listener;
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
        // Throws unless the parcel starts with the token the Proxy wrote with writeInterfaceToken.
        // The string and then the int are read in the order the Proxy wrote them.
        data.enforceInterface("cn.sybedor.android.service.aidl.IHandlerListener");
        start(data.readString(), data.readInt());
        break;
      case 2:
        data.enforceInterface("cn.sybedor.android.service.aidl.IHandlerListener");
        success(data.readString(), data.readInt());
        break;
      case 3:
        data.enforceInterface("cn.sybedor.android.service.aidl.IHandlerListener");
        fail(data.readString(), data.readInt());
        break;
      // This case has no token check and answers a descriptor query by writing the descriptor
      // string into the reply.
      case 1598968902:
        reply.writeString("cn.sybedor.android.service.aidl.IHandlerListener");
        break;
      default:
        // Any other code goes to Binder's own handling, and its boolean is returned as the result.
        handled = super.onTransact(code, data, reply, flags);
        break;
      }
      return handled;
    }

    private static class Proxy
      implements IHandlerListener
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

      public void fail(String key, int code)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("cn.sybedor.android.service.aidl.IHandlerListener");
          data.writeString(key);
          data.writeInt(code);
          // Flag 1 (IBinder.FLAG_ONEWAY) makes the call asynchronous, so no reply Parcel is passed
          // and the caller returns without waiting for the receiver.
          this.mRemote.transact(3, data, null, 1);
          return;
        }
        finally
        {
          // Parcel.obtain takes the Parcel from a pool, so it is recycled in finally even when
          // transact throws.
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
  }
}
