/*
 * Binder stub of IServiceManager that keeps sub-service binders in a name-to-binder map.
 * getService returns null for unknown names, and addService replaces any earlier binder under the
 * same name.
 */
package cn.sybedor.android.service;

import android.content.Context;
import android.os.IBinder;

import java.util.HashMap;

public class ServiceManagerNative extends IServiceManager.Stub {

    private HashMap mServices = new HashMap();

    public ServiceManagerNative(Context context) {
    }

    @Override
    public IBinder getService(String name) {
        return (IBinder) mServices.get(name);
    }

    @Override
    public void addService(String name, IBinder service) {
        mServices.put(name, service);
    }

    public void removeService(String name) {
        mServices.remove(name);
    }

    public void clearAll() {
        mServices.clear();
    }
}
