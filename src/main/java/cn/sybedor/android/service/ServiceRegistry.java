/*
 * Wraps a ServiceManagerNative built for the service. addService keys each binder by the
 * descriptor it reports, and clearServices drops them all.
 */
package cn.sybedor.android.service;

import android.os.IBinder;
import android.os.RemoteException;

import cn.sybedor.android.logging.Logger;

/**
 * KscService's registry of binder sub-services, served to clients as the IServiceManager. A
 * binder is registered under its interface descriptor, e.g.
 * "cn.sybedor.android.service.aidl.IAccountService", the name ServiceHolder looks it up by.
 */
final class ServiceRegistry {
    private final ServiceManagerNative mManager;

    ServiceRegistry(KscService service, Object unused) {
        mManager = new ServiceManagerNative(service);
    }

    void addService(IBinder binder) {
        try {
            // getInterfaceDescriptor may throw RemoteException; such a binder is logged and not
            // registered, so a later lookup by name misses it.
            mManager.addService(binder.getInterfaceDescriptor(), binder);
        } catch (RemoteException e) {
            Logger.warn("ServiceRegistry", "Binder without descriptor: " + binder, e);
        }
    }

    void clearServices() {
        mManager.clearAll();
    }

    IServiceManager getManager() {
        return mManager;
    }
}
