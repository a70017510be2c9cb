package cn.sybedor.android.service;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface that maps a name to a registered service binder.
 */
public interface IServiceManager extends IInterface {
    public void addService(String who, IBinder handle) throws RemoteException;

    public IBinder getService(String who) throws RemoteException;
}
