/*
 * Maps an account's local file path to the remote path used for its backup.
 */
package cn.sybedor.android.service.impl.backup;

public interface PathResolver {
    public String resolve(String account, String path);
}
