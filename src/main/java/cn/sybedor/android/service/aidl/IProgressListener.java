package cn.sybedor.android.service.aidl;

import android.os.IInterface;
import android.os.RemoteException;

public abstract interface IProgressListener extends IInterface
{
  /**
   * Sent one-way by the Proxy, so the sender does not wait for the listener.
   */
  public abstract void processing(long current, long total)
    throws RemoteException;
}
