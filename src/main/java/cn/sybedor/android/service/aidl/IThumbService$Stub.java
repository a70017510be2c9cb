package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service side: a subclass implements the five methods, and incoming transactions are dispatched
 * to them by code.
 */
public abstract class IThumbService$Stub extends Binder
  implements IThumbService
{
  private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.IThumbService";

  public IThumbService$Stub()
  {
    attachInterface(this, "cn.sybedor.android.service.aidl.IThumbService");
  }

  public static IThumbService asInterface(IBinder binder)
  {
    if (binder == null)
      return null;
    // A binder from the same process yields the object itself, so calls skip parceling. Any other
    // binder is wrapped in a proxy.
    IInterface localInterface = binder.queryLocalInterface("cn.sybedor.android.service.aidl.IThumbService");
    if ((localInterface != null) && ((localInterface instanceof IThumbService)))
      return (IThumbService)localInterface;
    return new IThumbService$Stub$Proxy(binder);
  }

  public IBinder asBinder()
  {
    return this;
  }

  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
    throws RemoteException
  {
    boolean result = true;
    switch (code)
    {
    case 1:
      // Throws if the interface token written by the proxy does not match this descriptor.
      data.enforceInterface("cn.sybedor.android.service.aidl.IThumbService");
      // Java evaluates arguments left to right, so these reads happen in the order the proxy wrote
      // them.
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
      // The no-exception header goes first, because the proxy's readException consumes it before
      // reading the string.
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
      if (data.readInt() != 0)
        extra = Bundle.CREATOR.createFromParcel(data);
      loadThumb(localPath, cloudPath, hash, width, type, extra, ICallback$Stub.asInterface(data.readStrongBinder()));
      break;
    }
    // Interface-descriptor query from the binder framework, answered with the descriptor string.
    case 1598968902:
      reply.writeString("cn.sybedor.android.service.aidl.IThumbService");
      break;
    default:
      // Any other code falls back to Binder's default handling.
      result = super.onTransact(code, data, reply, flags);
      break;
    }
    return result;
  }
}
