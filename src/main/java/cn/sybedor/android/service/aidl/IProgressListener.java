/*
 * Carries one-way progress reports of two long values across Binder. Stub.asInterface gives the
 * caller either the in-process Stub or a Proxy. The Proxy writes the token and both longs under
 * code 1 and returns without waiting. Stub.onTransact checks the token, reads the longs in the
 * same order and calls processing.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IProgressListener extends IInterface
{
  public abstract void processing(long current, long total)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements IProgressListener
  {
    private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IProgressListener";

    public Stub()
    {
      attachInterface(this, "cn.sybedor.android.service.aidl.IProgressListener");
    }

    public static IProgressListener asInterface(IBinder binder)
    {
      IProgressListener listener;
      if (binder == null)
        listener = null;
      else
      {
        // A non-null local interface means the binder lives in this process, so the object is used
        // directly instead of wrapped in a Proxy.
        IInterface localInterface = binder.queryLocalInterface("cn.sybedor.android.service.aidl.IProgressListener");
        if ((localInterface != null) && ((localInterface instanceof IProgressListener)))
          listener = (IProgressListener)localInterface;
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
        data.enforceInterface("cn.sybedor.android.service.aidl.IProgressListener");
        // The first long read becomes current and the second becomes total, matching the Proxy's
        // write order; changing either side alone would swap the two values.
        processing(data.readLong(), data.readLong());
        break;
      // Answers a descriptor query by writing the descriptor string into the reply.
      case 1598968902:
        reply.writeString("cn.sybedor.android.service.aidl.IProgressListener");
        break;
      default:
        handled = super.onTransact(code, data, reply, flags);
        break;
      }
      return handled;
    }

    private static class Proxy
      implements IProgressListener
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
        return "cn.sybedor.android.service.aidl.IProgressListener";
      }

      public void processing(long current, long total)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("cn.sybedor.android.service.aidl.IProgressListener");
          data.writeLong(current);
          data.writeLong(total);
          // Flag 1 (IBinder.FLAG_ONEWAY) sends the report without waiting, so no reply Parcel is
          // passed.
          this.mRemote.transact(1, data, null, 1);
          return;
        }
        finally
        {
          // Returns the pooled Parcel in finally, even when transact throws.
          data.recycle();
        }
      }
    }
  }
}
