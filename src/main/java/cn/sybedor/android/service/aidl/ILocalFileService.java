package cn.sybedor.android.service.aidl;

import android.os.IInterface;
import android.os.RemoteException;

public abstract interface ILocalFileService extends IInterface
{
  /**
   * clean is one-way: it returns before the service acts, and errors there never reach the caller.
   */
  public abstract void clean(String key, boolean flag, ICallback callback)
    throws RemoteException;

  public abstract FileStoreInfo getInfo(String key, String name)
    throws RemoteException;

  public abstract String getSavePath(String key, String name)
    throws RemoteException;

  /**
   * Two-way: on return, the service's version of info is copied back into the caller's object.
   */
  public abstract void updateInfo(String key, FileStoreInfo info)
    throws RemoteException;

  public abstract void updateInfoWithCallback(String key, FileStoreInfo info, ICallback callback)
    throws RemoteException;
}
