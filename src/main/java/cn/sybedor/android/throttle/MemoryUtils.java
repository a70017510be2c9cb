/*
 * Returns the app's memory class. The large memory class is used only when getLargeMemoryClass and
 * FLAG_LARGE_HEAP can both be found and the app sets that flag; otherwise the normal memory class
 * is used. Reflection lets this run where those members are absent.
 */
package cn.sybedor.android.throttle;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MemoryUtils {

    public static int getAppMemoryClass(ActivityManager am, Context context) {
        Method method = null;
        int largeHeapFlag = 0;
        try {
            method = ActivityManager.class.getMethod("getLargeMemoryClass");
            Field flag = ApplicationInfo.class.getField("FLAG_LARGE_HEAP");
            largeHeapFlag = flag.getInt(null);
        } catch (Exception e) {
            method = null;
        }
        
        int ret = 0;
        if (method == null) {
            ret = am.getMemoryClass();
        } else if ((largeHeapFlag & context.getApplicationInfo().flags) == 0) {
            // The large memory class only applies when the app requests a large heap
            ret = am.getMemoryClass();
        } else {
            try{
                // If invoking the reflected method throws, the normal memory class is returned
                // instead.
                Object result = method.invoke(am);
                ret = (Integer)result;
            } catch (Exception e) {
                ret = am.getMemoryClass();
            }
        }
        return ret;
    }
}
