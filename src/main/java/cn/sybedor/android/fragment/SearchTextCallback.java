/*
 * A single callback that receives the text as a plain String.
 */
package cn.sybedor.android.fragment;

/** Takes the folder a search starts from. */
public interface SearchTextCallback {
    void onSearchText(String text);
}
