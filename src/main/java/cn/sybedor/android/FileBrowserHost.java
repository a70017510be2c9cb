package cn.sybedor.android;

/** A screen that knows the signed-in account, for the file operations it starts. */
public interface FileBrowserHost {
    String getAccount();
}
