package cn.sybedor.android;

import android.content.ComponentName;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import cn.norvavio.livespace.Switcher;
import cn.sybedor.android.utils.AppContextHolder;
import cn.sybedor.android.utils.ImageLoader;
import cn.sybedor.service.ServiceHolder;
import cn.sybedor.service.Task;

import java.util.ArrayList;

/**
 * The one application of the APK: the file-space client's Switcher, which also holds the cloud
 * client's connection to KscService, bound when the first cloud screen needs it.
 */
public class SybedorApplication extends Switcher {
    private static SybedorApplication instance;
    private ImageLoader imageLoader;
    private ServiceHolder serviceHolder;
    private final ArrayList<Task> pending = new ArrayList<Task>();

    public static SybedorApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        instance = this;
        AppContextHolder.init(this);
        super.onCreate();
    }

    public synchronized ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(this);
        }
        return imageLoader;
    }

    /**
     * Runs the task on the UI thread with the connected ServiceHolder: at once when connected,
     * else once KscService answers the bind.
     */
    public void runWithService(final Task task) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    runWithService(task);
                }
            });
            return;
        }
        if (serviceHolder == null) {
            serviceHolder = new ServiceHolder(this) {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    super.onServiceConnected(name, service);
                    ArrayList<Task> tasks = new ArrayList<Task>(pending);
                    pending.clear();
                    for (Task t : tasks) {
                        runWithService(t);
                    }
                }
            };
            serviceHolder.bind();
        }
        if (serviceHolder.isConnected()) {
            getImageLoader().setThumbService(serviceHolder.getThumbService());
            task.runWith(serviceHolder);
        } else {
            pending.add(task);
        }
    }
}
