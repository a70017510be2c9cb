/*
 * Three notification modes. parse matches names case-insensitively and returns AUTO for null or
 * unknown text.
 */
package cn.sybedor.android.provider;

public enum NotifyMode {
    NOT_DO, AUTO, FORCE;
    
    public static NotifyMode parse(String name) {
        if (name == null) return AUTO;
        try {
            return valueOf(name.toUpperCase());
        } catch (Throwable e) {
            return AUTO;
        }
    }
}
