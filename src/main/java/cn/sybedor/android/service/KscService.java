/*
 * Android Service that hosts sub-services, picked by name from SERVICE_MAP, and routes intents
 * among them. onCreate starts an API thread, the registry and the event handler, then registers
 * its own listeners. It then orders the sub-services by dependency, creates them and sends a start
 * event that calls each one's onStart. Start intents become actions, each delivered to its single
 * registered listener. Events go to one named component class or to every listener of their
 * action, on the shared event thread. A five-second watchdog times dispatches unless disabled, and
 * stopping waits until no binding or sub-service asks to stay.
 */
package cn.sybedor.android.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.sybedor.android.logging.Logger;
import cn.sybedor.android.provider.KssProvider;
import cn.sybedor.android.service.impl.KscAccountService;
import cn.sybedor.android.service.impl.KscFileOperService;
import cn.sybedor.android.service.impl.KscLocalFileService;
import cn.sybedor.android.service.impl.KscPushService;
import cn.sybedor.android.service.impl.KscScheduleService;
import cn.sybedor.android.service.impl.KscThumbService;
import cn.sybedor.android.service.impl.KscTransportService;
import cn.sybedor.android.service.impl.StablePushService;
import cn.sybedor.android.service.impl.backup.KscBakService;
import cn.sybedor.android.service.impl.fileinfo.KscFileInfoService;
import cn.sybedor.android.utils.AppContextHolder;
import cn.sybedor.android.utils.ReflectUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class KscService extends Service implements SubService {

    /**
     * Connectivity broadcasts are renamed to this action before being forwarded as events.
     */
    public static final String EVENT_NET_CHANGED =
            "KscService.CONNECTIVITY_CHANGE";
    /**
     * Media mounted and eject broadcasts are both renamed to this action before being forwarded.
     */
    public static final String EVENT_MOUNTED_STATE_CHANGED =
            "KscService.MOUNT_STATE";
    private static final String EVENT_START = "KscService.START";
    public static final String EVENT_TRY_STOP = "KscService.TRY_STOP";

    /**
     * Bundle key shared with KscEventHandler, which reads the event back out of the message data.
     */
    private static final String EXTRA_INTENT = "KscService.INTENT";
    /**
     * When true, dispatchEvent delivers the event without starting the watchdog.
     */
    public static final String EXTRA_NO_MNR = "KscService.NO_MNR";
    /**
     * When true and a sender is given, the sender's onEventSent is called after delivery finishes.
     */
    public static final String EXTRA_HAS_RESULT = "KscService.HAS_RESULT";
    /**
     * Boolean extra on an action that makes onReceiveAction schedule a stop check; the same string
     * is also registered as an event.
     */
    public static final String EXTRA_TRY_STOP = "KscService.TRY_STOP";

    private static final String LOG_TAG = "KscService";

    /**
     * These codes must match the literals in KscEventHandler.handleMessage.
     */
    private static final int MSG_SEND_EVENT = 21000;
    private static final int MSG_RECEIVE_ACTION = 21001;

    /**
     * These match the type cases in MnrMonitorHandler; startMNRMoniter turns any other value into
     * TYPE_CUSTOM.
     */
    private static final int TYPE_EVENT = 1;
    private static final int TYPE_ACTION = 2;
    private static final int TYPE_CUSTOM = 3;

    /**
     * Maps configuration names to sub-service classes; every name used as a dependency or required
     * service must be present, or setup throws.
     */
    private static final HashMap SERVICE_MAP;
    static {
        SERVICE_MAP = new HashMap();
        SERVICE_MAP.put("account", KscAccountService.class);
        SERVICE_MAP.put("file_oper", KscFileOperService.class);
        SERVICE_MAP.put("file_info", KscFileInfoService.class);
        SERVICE_MAP.put("local_file", KscLocalFileService.class);
        SERVICE_MAP.put("thumb", KscThumbService.class);
        SERVICE_MAP.put("transport", KscTransportService.class);
        SERVICE_MAP.put("backup", KscBakService.class);
        SERVICE_MAP.put("file_push", KscPushService.class);
        SERVICE_MAP.put("stable_push", StablePushService.class);
        SERVICE_MAP.put("schedule", KscScheduleService.class);
    }

    private ServiceRegistry mServiceManager;
    private boolean mInitialized = false;
    /**
     * Counts live "bindServiceManager" bindings; while it is positive, needKeepService returns -1
     * and the service is kept running.
     */
    private int mServiceBindCount = 0;

    /**
     * Sub-service names in dependency order, so dependencies come first; onStart and onDestroy
     * follow this order.
     */
    private final ArrayList mLoadedServices = new ArrayList();
    private final HashMap mSubServices = new HashMap();
    /**
     * Holds one listener per action; the first registration wins.
     */
    private final HashMap mActionMap = new HashMap();
    /**
     * Maps an event action to a LinkedHashSet of listeners, which keeps registration order and
     * drops duplicates.
     */
    private final HashMap mEventMap = new HashMap();

    private HandlerThread mApiThread;
    private Handler mApiHandler;
    private KscEventHandler mCommonHandler;

    /**
     * This thread is static, so every KscService instance and every NamedHandler share the same
     * event thread.
     */
    private static HandlerThread sCommonThread;
    private static MnrMonitorHandler sMNRHandler;
    private static final long MNR_DUR = 5000;//5sec
    private static final int INVALID_MNR_ID = -1;
    /**
     * Counter for watchdog message ids; it starts at -1 so the first id is 0.
     */
    private static int sMNRid = INVALID_MNR_ID;

    /**
     * Synchronized so that concurrent callers create only one thread; a new one is started if the
     * old thread died or destroyEventSystem cleared it.
     */
    static synchronized Looper getLooper() {
        if (sCommonThread == null || !sCommonThread.isAlive()) {
            sCommonThread = new HandlerThread("KscService Event thread");
            sCommonThread.setPriority(Thread.NORM_PRIORITY);
            sCommonThread.start();
        }
        return sCommonThread.getLooper();
    }

    private static Class getServiceClass(String name) {
        return (Class) SERVICE_MAP.get(name);
    }

    /**
     * Depth-first insert that puts each dependency before its dependent; names already in list are
     * skipped, so a shared dependency is added once. addList holds the current resolution path.
     * For example, if a depends on b and b depends on a, the path [a, b] meets a again, becomes
     * [a, b, a] for the message, and the method throws.
     */
    private static void addSubService(
            List list, String name, List addList) {
        if (TextUtils.isEmpty(name))
            return;

        if (list == null || list.contains(name))
            return;

        if (addList != null && addList.contains(name)) {
            addList.add(name);
            throw new IllegalStateException("Circular dependency subservices:"
                    + Arrays.toString(addList.toArray()));
        }
        Class cls = getServiceClass(name);
        if (cls == null)
            throw new IllegalStateException("Miss required subservices in map:"
                    + name);

        String[] depends = null;
        try {
            // getDepends is an optional static method; if it can't be called, only a warning is
            // logged and the service is treated as having no dependencies.
            depends = (String[]) ReflectUtils.invokeStatic(cls, "getDepends", new Object[0]);
        } catch (Exception e) {
            Logger.warn(LOG_TAG, "Not found getDepends() in service: " + name, e);
        }

        if (depends != null && depends.length > 0) {
            if (addList == null) {
                addList = new ArrayList();
            }
            // The name is pushed onto the path while its dependencies resolve and removed
            // afterwards, so sibling branches that share a dependency aren't taken for a cycle.
            addList.add(name);
            int count = depends.length;
            for (int i = 0; i < count; ++i) {
                addSubService(list, depends[i], addList);
            }
            addList.remove(name);
        }
        // The name is appended only after all its dependencies, which makes list a valid creation
        // order.
        list.add(name);
    }

    private SubService createSubService(String name) {

        Class cls = getServiceClass(name);
        if (cls == null)
            throw new IllegalStateException("Can't find subservice class in Map:"
                    + name);

        // A null result from ReflectUtils.newInstance becomes an exception naming the constructor
        // that is expected, one taking a KscService.
        SubService res = (SubService) ReflectUtils.newInstance(cls, this);
        if (res == null)
            throw new IllegalStateException(String.format(
                    "Failed create subservice by: public %s(KscService service)",
                    cls.getSimpleName()));
        return res;
    }

    /**
     * KscService handles the connectivity and media broadcasts itself, along with its start and
     * try-stop events. This runs before sub-services are created, so they can't take these
     * actions.
     */
    private void registerSelfAction() {
        registerActionListener(ConnectivityManager.CONNECTIVITY_ACTION,
                this);
        registerActionListener(Intent.ACTION_MEDIA_MOUNTED,
                this);
        registerActionListener(Intent.ACTION_MEDIA_EJECT,
                this);
        registerEventListener(EVENT_START, this);
        registerEventListener(EXTRA_TRY_STOP, this);
    }

    /**
     * Clearing mEventMap drops any earlier listeners, so registrations must come after this call,
     * as onCreate does.
     */
    private void initEventSystem() {
        if (mCommonHandler == null) {
            mCommonHandler = new KscEventHandler(this);
        }

        mEventMap.clear();
    }

    /**
     * Quits the shared looper and clears the static thread reference so the next getLooper call
     * starts a fresh thread.
     */
    private void destroyEventSystem() {
        if (mCommonHandler != null) {
            Looper looper = mCommonHandler.getLooper();
            if (looper != null)
                looper.quit();
            mCommonHandler = null;
            sCommonThread = null;
        }
        mEventMap.clear();
    }

    /**
     * "account" is always resolved first, then the configured required services. Two passes are
     * used: every instance is built before any onCreate runs, so an onCreate can find other
     * sub-services through getSubService. Sub-services that are also IBinders are added to the
     * registry.
     */
    private void initSubService() {
        ArrayList list = new ArrayList();
        final String account = "account";
        addSubService(list, account, null);
        String[] services = ConfigFactory.getConfig(this).getRequireServices();
        if (services != null) {
            for (String name : services) {
                addSubService(list, name, null);
            }
        }

        for (Object key : list) {
            SubService service = createSubService((String) key);
            if (service != null) {
                mSubServices.put(key, service);
            }
        }

        for (Object key : list) {
            SubService service = (SubService) mSubServices.get(key);
            if (service != null) {
                service.onCreate();
                if (service instanceof IBinder) {
                    mServiceManager.addService((IBinder) service);
                }
            }
        }

        mLoadedServices.clear();
        mLoadedServices.addAll(list);

        // The start event is queued on the event thread, so the onStart calls come only after all
        // onCreate calls have returned; onReceiveEvent handles it.
        Intent intent = new Intent(EVENT_START);
        intent.putExtra(EXTRA_NO_MNR, true);
        sendEvent(this, intent);
    }

    private void destroySubService() {
        // onDestroy runs in the same order as creation.
        for (Object key : mLoadedServices) {
            SubService service = (SubService) mSubServices.get(key);
            if (service != null) {
                service.onDestroy();
            }
        }
        mLoadedServices.clear();
        mSubServices.clear();

        mServiceManager.clearServices();
    }

    public void sendEmptyEvent(SubService from, String event) {
        if (!TextUtils.isEmpty(event)) {
            sendEvent(from, new Intent(event));
        }
    }

    /**
     * Asynchronous: the event is queued to the event thread. It is dropped when the sender or
     * event is null, or with a warning once the service has stopped and the handler is gone.
     */
    public void sendEvent(SubService from, Intent event) {
        if (from == null || event == null)
            return;

        if (mCommonHandler == null) {
            Logger.warn(LOG_TAG, "KscService has been stoped.");
            return;
        }

        Message msg = mCommonHandler.obtainMessage(MSG_SEND_EVENT, from);
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_INTENT, event);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    /**
     * Delivers on the caller's thread and throws if that is the main thread. A null sender is
     * allowed here, but then onEventSent is never called back.
     */
    public void syncSendEvent(SubService from, Intent event) {
        if (event == null)
            return;

        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException(
                    "Not enable send an event in sync mode.");
        }
        dispatchEvent(from, event);
    }

    public SubService getSubService(String name) {
        return (SubService) mSubServices.get(name);
    }

    /**
     * A second listener for the same action is logged and ignored until unregisterActionListener
     * frees the slot.
     */
    public void registerActionListener(String action, SubService list) {
        if (TextUtils.isEmpty(action)) {
            return;
        }

        SubService item = (SubService) mActionMap.get(action);
        if (item != null) {
            Logger.warn(LOG_TAG, "Service action is hold by service"
                    + item.getClass());
            return;
        }

        mActionMap.put(action, list);
    }

    public void unregisterActionListener(String action) {
        mActionMap.remove(action);
    }

    /**
     * The set is created lazily per event; adding the same listener twice still gives one
     * delivery.
     */
    public void registerEventListener(String event, SubService list) {

        Set listeners = (Set) mEventMap.get(event);
        if (listeners == null) {
            listeners = new LinkedHashSet();
            mEventMap.put(event, listeners);
        }
        listeners.add(list);
    }

    public void unregisterEventListener(String event, SubService list) {
        Set listeners = (Set) mEventMap.get(event);
        if (listeners != null) {
            listeners.remove(list);
        }
    }

    /**
     * Returns null before onCreate or after onDestroy. The thread is read under the lock, but its
     * looper is fetched outside the lock.
     */
    public final Looper getApiLooper() {
        HandlerThread thread;
        synchronized (this) {
            thread = mApiThread;
        }
        Looper looper;
        if (thread == null)
            looper = null;
        else
            looper = thread.getLooper();
        return looper;
    }

    /**
     * Runs the runnable inline when already on the API thread; otherwise it is posted, or dropped
     * with a warning once the service is destroyed.
     */
    public final void runOnApiThread(Runnable runnable) {
        HandlerThread thread;
        synchronized (this) {
            thread = mApiThread;
        }
        if (Thread.currentThread() == thread)
            runnable.run();
        else {
            synchronized (this) {
                if (mApiHandler != null)
                    mApiHandler.post(runnable);
                else
                    Logger.warn(LOG_TAG, "Service has been destroyed.");
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        tryStop();
    }

    private void tryStop() {
        tryStop(2000L);
    }

    /**
     * Posts a TryStopTask to the event thread after delayTime ms. If there is no handler or the
     * post fails, the check runs at once on the current thread.
     */
    private void tryStop(long delayTime) {
        boolean r;
        if (mCommonHandler != null)
            r = mCommonHandler.postDelayed(new TryStopTask(this), delayTime);
        else
            r = false;
        if (!r) {
            doTryStop();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // These two steps run on every onCreate call; everything below is guarded by mInitialized.
        AppContextHolder.init(getApplication());
        KssProvider.initAuthority(this, KssProvider.class);

        if (mInitialized)
            return;
        mInitialized = true;
        // Locked because getApiLooper and runOnApiThread read these fields from other threads.
        synchronized (this) {
            mApiThread = new HandlerThread("Api common Thread");
            mApiThread.start();
            mApiHandler = new Handler(mApiThread.getLooper());
        }
        // Static and replaced on each create; it runs on the main looper.
        sMNRHandler = new MnrMonitorHandler();

        mServiceManager = new ServiceRegistry(this, null);

        // The order matters: the event map is cleared, then KscService's own listeners are added,
        // then sub-services are created and may register theirs.
        initEventSystem();
        registerSelfAction();
        initSubService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (!mInitialized)
            return;
        mInitialized = false;

        // The API thread is stopped first, then sub-services are destroyed, then the event thread.
        synchronized (this) {
            if (mApiHandler != null) {
                Looper looper = mApiHandler.getLooper();
                if (looper != null)
                    looper.quit();
                mApiHandler = null;
                mApiThread = null;
            }
        }

        destroySubService();
        destroyEventSystem();

        mServiceManager = null;
        mServiceBindCount = 0;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // A null intent leads only to a stop check.
        if (intent == null) {
            tryStop();
        } else {
            boolean r = false;

            // Actions are normally queued on the event thread; if queueing fails, the action is
            // dispatched directly on the calling thread.
            if (mCommonHandler != null) {
                Message msg = mCommonHandler.obtainMessage(MSG_RECEIVE_ACTION,
                        intent);
                r = mCommonHandler.sendMessage(msg);
            }

            if (!r) {
                Logger.warn(LOG_TAG, "Failed send Action by handler.");
                dispatchAction(intent);
            }
        }

        super.onStart(intent, startId);
    }

    @Override
    public void onStart() {
        // NO-OP
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder service = null;
        // Only the "bindServiceManager" action gets the manager binder; any other action gets
        // null, and the binding isn't counted.
        if (TextUtils.equals(intent.getAction(),
                "bindServiceManager") &&
                mServiceManager != null) {
            // setForegroundCompat(true) is called only on the first counted binding.
            if (mServiceBindCount == 0)
                setForegroundCompat(true);
            ++mServiceBindCount;
            service = mServiceManager.getManager().asBinder();
        }
        return service;
    }

    /**
     * A bound service is kept alive by its binding, so going to the foreground needs nothing
     * more.
     */
    private void setForegroundCompat(boolean foreground) {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (TextUtils.equals(intent.getAction(),
                "bindServiceManager") &&
                mServiceManager != null) {
            // Decrements the count paired with onBind; at zero or below,
            // setForegroundCompat(false) is called.
            --mServiceBindCount;
            if (mServiceBindCount <= 0)
                setForegroundCompat(false);
        }
        return super.onUnbind(intent);
    }

    /**
     * Handles the actions KscService registered and any action with no listener of its own. It
     * changes the given intent in place.
     */
    @Override
    public void onReceiveAction(Intent intent) {
        final String action = intent.getAction();
        boolean tryStop = intent.getBooleanExtra(EXTRA_TRY_STOP, false);
        if (TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION)) {
            intent.setAction(EVENT_NET_CHANGED);
            // The component is cleared so that dispatchEvent routes by the new action instead of
            // delivering to a single class.
            intent.setComponent(null);
            sendEvent(this, intent);
        }

        if (TextUtils.equals(action, Intent.ACTION_MEDIA_MOUNTED)
                || TextUtils.equals(action, Intent.ACTION_MEDIA_EJECT)) {
            intent.setAction(EVENT_MOUNTED_STATE_CHANGED);
            intent.setComponent(null);
            sendEvent(this, intent);
        }

        if (tryStop) {
            tryStop();
        }
    }

    final void dispatchAction(Intent intent) {
        SubService service = null;
        final String action = intent.getAction();
        // An action with no registered listener, or no action at all, falls back to KscService
        // itself.
        if (!TextUtils.isEmpty(action)) {
            service = (SubService) mActionMap.get(action);
        }

        if (service == null)
            service = this;

        // For actions the watchdog always starts; EXTRA_NO_MNR isn't checked here.
        int id = startMNRMoniter(TYPE_ACTION, null, intent, service.getClass());
        try {
            service.onReceiveAction(intent);
        } catch (Throwable e) {
            Logger.error(LOG_TAG, "Exception in onReceiveAction() on service:"
                    + service.getClass(), e);
        }
        stopMNRMoniter(id);
    }

    @Override
    public void onReceiveEvent(SubService sender, Intent intent) {
        final String event = intent.getAction();
        // Only a start event sent by KscService itself triggers onStart across the sub-services in
        // load order. A try-stop event from any sender schedules a stop check.
        if (sender == this) {
            if (TextUtils.equals(event, EVENT_START)) {
                for (Object key : mLoadedServices) {
                    SubService service = (SubService) mSubServices.get(key);
                    if (service != null) {
                        service.onStart();
                    }
                }
            }
        }
        if (TextUtils.equals(event, EVENT_TRY_STOP)) {
            tryStop();
        }
    }

    @Override
    public void onEventSent(Intent intent) {
        // NO-OP
    }

    /**
     * Routes by component or by action. For example, an event with EXTRA_HAS_RESULT true, sent by
     * A to action X with listeners B then C, reaches B, then C, and then calls A.onEventSent.
     */
    final void dispatchEvent(SubService from, Intent event) {
        int id = -1;
        ComponentName component = event.getComponent();
        final boolean mnr = !event.getBooleanExtra(EXTRA_NO_MNR, false);
        final boolean syncM = from != null
                && event.getBooleanExtra(EXTRA_HAS_RESULT, false);
        String tmp = "Receive event: " + event;
        if (from != null) {
            tmp = tmp + ", from " + from.getClass().getSimpleName();
        }
        Logger.verbose(LOG_TAG, tmp);

        // Component route: the package must match, then the event goes to the first sub-service
        // whose class name equals the component's. KscService itself isn't in mSubServices, so it
        // can't be reached this way.
        if (component != null) {
            // Events addressed to a component of another package are ignored
            if (!TextUtils.equals(component.getPackageName(), getPackageName()))
                return;

            final String serviceClsName = component.getClassName();
            for (Object listClass : mSubServices.values()) {
                SubService service = (SubService) listClass;
                if (!TextUtils.equals(service.getClass().getName(), serviceClsName))
                    continue;

                if (mnr) {
                    id = startMNRMoniter(TYPE_EVENT, null,
                            event, serviceClsName);
                }
                try {
                    service.onReceiveEvent(from, event);
                } catch (Throwable t) {
                    Logger.error(LOG_TAG,
                            "Exception in onReceiveEvent() on service:"
                            + serviceClsName, t);
                }
                if (mnr) {
                    stopMNRMoniter(id);
                }
                break;
            }
            // The sender is notified even when no sub-service class matched.
            if (syncM) {
                from.onEventSent(event);
            }
            return;
        }

        final String action = event.getAction();
        if (TextUtils.isEmpty(action)) {
            Logger.warn(LOG_TAG,
                    "Event not special define action or component. event: "
                            + event);
            return;
        }

        // An action with no registered listeners is dropped silently, and onEventSent isn't
        // called.
        Set listeners = (Set) mEventMap.get(action);
        if (listeners == null) {
            return;
        }

        for (Object listener : listeners) {
            SubService service = (SubService) listener;
            id = -1;
            if (mnr) {
                id = startMNRMoniter(TYPE_EVENT, null, event,
                        service.getClass());
            }
            try {
                service.onReceiveEvent(from, event);
            } catch (Throwable t) {
                Logger.error(LOG_TAG, "Exception in onReceiveEvent() on service:"
                        + service.getClass(), t);
            }
            if (mnr) {
                stopMNRMoniter(id);
            }

        }
        if (syncM) {
            from.onEventSent(event);
        }
    }

    /**
     * Posts a delayed message on the main looper whose what is the new id. If stopMNRMoniter
     * doesn't remove it within MNR_DUR (5000 ms), MnrMonitorHandler logs it. Returns -1 when there
     * is no monitor handler.
     */
    static int startMNRMoniter(int type, NamedHandler target, Intent event, Object addi) {
        Logger.verbose(LOG_TAG, "startMNRMoniter action:"
                + event + ", type=" + type);
        if (sMNRHandler != null) {
            MnrInfo info;

            switch (type) {
                case TYPE_ACTION:
                case TYPE_EVENT:
                    break;
                default:
                    type = TYPE_CUSTOM;
                    break;
            }

            ++sMNRid;
            // After overflow wraps the counter round to -1, it restarts at 0, so -1 stays reserved
            // for "no monitor".
            if (sMNRid == INVALID_MNR_ID)
                sMNRid = 0;

            info = new MnrInfo(type, target, event, addi);
            Message msg = sMNRHandler.obtainMessage(sMNRid, info);
            sMNRHandler.sendMessageDelayed(msg, MNR_DUR);
            return msg.what;
        }
        return INVALID_MNR_ID;
    }

    /**
     * Removing the pending message before it fires means nothing gets logged; an id of -1 is
     * ignored.
     */
    static void stopMNRMoniter(int mnrId) {
        if (mnrId != INVALID_MNR_ID) {
            Logger.verbose(LOG_TAG, "stopMNRMoniter");
            if (sMNRHandler != null)
                sMNRHandler.removeMessages(mnrId);
        }
    }

    /**
     * A result of -1 keeps the service running with no further check. A result of 0 stops it. A
     * positive value rechecks later: for example, a keep time of 3000 ms gives a retry after 5000
     * ms.
     */
    final void doTryStop() {
        long keep = needKeepService();
        if (keep < 0)
            return;

        if (keep == 0)
            stopSelf();
        else
            tryStop(keep + 2000);
    }

    /**
     * Any binding, or any sub-service answering -1, returns -1 at once. Otherwise the result is
     * the largest value. With no sub-services, or only values at or below -2, it stays at the
     * sentinel -2 and becomes 0.
     */
    @Override
    public long needKeepService() {
        if (mServiceBindCount > 0)
            return -1;
        long keep = -2;
        for (Object listClass : mSubServices.values()) {
            final SubService service = (SubService) listClass;
            final long value = service.needKeepService();
            if (value == -1) {
                keep = -1;
                break;
            }
            keep = Math.max(keep, value);
        }
        if (keep == -2)
            keep = 0;
        return keep;
    }

}
