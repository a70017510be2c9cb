/*
 * Lets a Bundle read back stored BackupInfo objects. The name "cn.sybedor.android.kss.BackupInfo"
 * resolves to the current BackupInfo class, and every other name goes to findClass on the loader
 * that loaded this class, called through ReflectUtils.
 */
package cn.sybedor.android.service.impl.backup;

import cn.sybedor.android.service.aidl.BackupInfo;
import cn.sybedor.android.utils.ReflectUtils;

final class BackupClassLoader extends ClassLoader {

    @Override
    protected Class<?> findClass(String className) {
        Class<?> result = null;
        if ("cn.sybedor.android.kss.BackupInfo".equals(className))
            result = BackupInfo.class;
        else
            result = (Class<?>) ReflectUtils.invoke(getClass()
                .getClassLoader(), "findClass", className);
        return result;
    }

}
