package cn.sybedor.android.service.aidl;

import android.os.IInterface;
import android.os.RemoteException;

public abstract interface IPushService extends IInterface
{
  public abstract boolean isOnlyUseWifi()
    throws RemoteException;

  /**
   * Returns without waiting for the service to apply the value.
   */
  public abstract void setOnlyUseWifi(boolean onlyUseWifi)
    throws RemoteException;
}
