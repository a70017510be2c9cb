package cn.sybedor.android.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls methods and constructors found by name and by the arguments given (a null argument fits
 * any non-primitive parameter), including protected and inherited ones.
 */
public final class ReflectUtils {

    private ReflectUtils() {
    }

    /**
     * Calls target's method; an exception it throws, or a missing method, comes out as a
     * RuntimeException.
     */
    public static Object invoke(Object target, String method, Object... args) {
        return call(target.getClass(), target, method, args);
    }

    public static Object invokeStatic(Class cls, String method, Object[] args) {
        return call(cls, null, method, args);
    }

    /**
     * Returns null when no constructor fits or it fails.
     */
    public static Object newInstance(Class cls, Object... args) {
        for (Constructor<?> c : cls.getDeclaredConstructors()) {
            if (fits(c.getParameterTypes(), args)) {
                try {
                    c.setAccessible(true);
                    return c.newInstance(args);
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static Object call(Class cls, Object target, String name, Object[] args) {
        for (Class c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && fits(m.getParameterTypes(), args)) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new RuntimeException(new NoSuchMethodException(cls.getName() + "." + name));
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        int n = args == null ? 0 : args.length;
        if (types.length != n)
            return false;
        for (int i = 0; i < n; i++) {
            Class<?> t = types[i];
            if (args[i] == null) {
                if (t.isPrimitive())
                    return false;
            } else if (!box(t).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive())
            return t;
        if (t == int.class) return Integer.class;
        if (t == long.class) return Long.class;
        if (t == boolean.class) return Boolean.class;
        if (t == double.class) return Double.class;
        if (t == float.class) return Float.class;
        if (t == short.class) return Short.class;
        if (t == byte.class) return Byte.class;
        return Character.class;
    }
}
