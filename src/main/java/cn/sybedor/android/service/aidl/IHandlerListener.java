package cn.sybedor.android.service.aidl;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The Proxy sends all three events one-way, so implementations cannot make the sender wait.
 */
public abstract interface IHandlerListener extends IInterface
{
  public abstract void fail(String key, int code)
    throws RemoteException;

  public abstract void start(String key, int code)
    throws RemoteException;

  public abstract void success(String key, int code)
    throws RemoteException;
}
