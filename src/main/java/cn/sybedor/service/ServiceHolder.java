/*
 * Binds KscService and turns its service-manager binder into typed sub-service interfaces. bind()
 * records this holder as the shared instance and starts the bind. The platform then calls
 * onServiceConnected, which stores the manager, and every getter looks up a binder through it by
 * interface class name. The static executor runs Tasks one at a time with the last bound holder.
 */
package cn.sybedor.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import cn.sybedor.android.service.IServiceManager;
import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.aidl.IAccountService;
import cn.sybedor.android.service.aidl.IBackupService;
import cn.sybedor.android.service.aidl.IFileOperService;
import cn.sybedor.android.service.aidl.ILocalFileService;
import cn.sybedor.android.service.aidl.IThumbService;
import cn.sybedor.android.service.aidl.ITransportService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The screens' connection to KscService: binds it with the action "bindServiceManager" and hands
 * out each sub-service's binder, looked up in the service manager by its interface descriptor.
 * A getter returns null until the service is connected or when the sub-service isn't loaded.
 */
public class ServiceHolder implements ServiceConnection {

    /**
     * Set by bind() and read by getInstance(), both under the class lock. It stays null until a
     * holder binds and is replaced by each later holder that binds.
     */
    private static ServiceHolder sInstance;
    /**
     * One thread is shared by all holders, so tasks run in submission order and never at the same
     * time.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    private final Context mContext;
    private IServiceManager mManager;

    public ServiceHolder(Context context) {
        mContext = context;
    }

    /** The holder bound last. */
    public static synchronized ServiceHolder getInstance() {
        return sInstance;
    }

    /** Runs task with the holder bound last, off the main thread. */
    public static void execute(final Task task) {
        // The holder is read when the task is queued, not when it runs, so a later bind() does not
        // change the holder this task sees. It is null if nothing has bound yet.
        task.serviceHolder = getInstance();
        sExecutor.execute(task);
    }

    public boolean bind() {
        synchronized (ServiceHolder.class) {
            // This holder becomes the shared instance before the bind result is known, even if
            // bindService returns false.
            sInstance = this;
        }
        Intent intent = new Intent(mContext, KscService.class);
        intent.setAction("bindServiceManager");
        // Returns only whether the bind was started; the connection arrives later through
        // onServiceConnected.
        return mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public boolean isConnected() {
        return mManager != null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Until this runs, every getter returns null.
        mManager = IServiceManager.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Cleared when the service goes away, so the getters return null until the service
        // reconnects.
        mManager = null;
    }

    private IBinder getBinder(Class<? extends IInterface> type) {
        // Copied to a local, so a disconnect between the null check and the call can't turn into a
        // null dereference.
        IServiceManager manager = mManager;
        if (manager == null) {
            return null;
        }
        try {
            // The key is the interface's fully qualified class name. A failing remote call gives
            // null, the same as a missing service.
            return manager.getService(type.getName());
        } catch (RemoteException e) {
            return null;
        }
    }

    public IAccountService getAccountService() {
        return IAccountService.Stub.asInterface(getBinder(IAccountService.class));
    }

    public ILocalFileService getLocalFileService() {
        return ILocalFileService.Stub.asInterface(getBinder(ILocalFileService.class));
    }

    public IFileOperService getFileOperService() {
        return IFileOperService.Stub.asInterface(getBinder(IFileOperService.class));
    }

    public ITransportService getTransportService() {
        return ITransportService.Stub.asInterface(getBinder(ITransportService.class));
    }

    public IThumbService getThumbService() {
        return IThumbService.Stub.asInterface(getBinder(IThumbService.class));
    }

    public IBackupService getBackupService() {
        return IBackupService.Stub.asInterface(getBinder(IBackupService.class));
    }

    /** The current account, or null. */
    public String getAccount() {
        // Both failures give null: no connection or no account service, and a failing remote call.
        IAccountService service = getAccountService();
        try {
            return service == null ? null : service.getCurrentAccount();
        } catch (RemoteException e) {
            return null;
        }
    }
}
