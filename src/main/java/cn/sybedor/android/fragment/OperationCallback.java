package cn.sybedor.android.fragment;

/** The row callbacks of a cloud file browser fragment. */
public interface OperationCallback extends ListCallbacks<Object>, FileBrowserCallback {
}
