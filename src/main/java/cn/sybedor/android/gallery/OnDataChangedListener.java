/*
 * Callback that the gallery adapters call after their throttled content refresh has run.
 */
package cn.sybedor.android.gallery;

public interface OnDataChangedListener {

    public void onDataChanged();
}
