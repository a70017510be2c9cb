package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receiving side: a subclass implements the callbacks, and onTransact unpacks parcels written by
 * the Proxy.
 */
public abstract class IHandlerListener$Stub extends Binder
  implements IHandlerListener
{
  private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IHandlerListener";

  public IHandlerListener$Stub()
  {
    // Registers this object so that queryLocalInterface in asInterface finds it for same-process
    // callers.
    attachInterface(this, "cn.sybedor.android.service.aidl.IHandlerListener");
  }

  /**
   * A null binder gives null. A local Stub is returned as is, so calls skip parceling. Any other
   * binder is wrapped in a Proxy.
   */
  public static IHandlerListener asInterface(IBinder binder)
  {
    IHandlerListener listener;
    if (binder == null)
      listener = null;
    else
    {
      IInterface localInterface = binder.queryLocalInterface("cn.sybedor.android.service.aidl.IHandlerListener");
      if ((localInterface != null) && ((localInterface instanceof IHandlerListener)))
        listener = (IHandlerListener)localInterface;
      else
        listener = new IHandlerListener$Stub$Proxy(binder);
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
      // Rejects parcels with a different interface token. Java evaluates arguments left to right,
      // so key is read before code, the order the Proxy wrote them.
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
    // IBinder.INTERFACE_TRANSACTION: answers a descriptor query, which carries no interface token.
    case 1598968902:
      reply.writeString("cn.sybedor.android.service.aidl.IHandlerListener");
      break;
    default:
      // Unknown codes fall through to Binder, which returns false for codes it does not handle.
      handled = super.onTransact(code, data, reply, flags);
      break;
    }
    return handled;
  }
}
