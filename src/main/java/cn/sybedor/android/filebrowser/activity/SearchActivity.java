/*
 * Hosts a search fragment and hands it its starting input from the intent: a "current_path" text
 * when present, then a media type used only when it lies between 0 and 4. Each value is passed
 * only to a fragment that implements the matching callback, and a SearchFragment is also told to
 * search files.
 */
package cn.sybedor.android.filebrowser.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.sybedor.android.fragment.BaseFragmentActivity;
import cn.sybedor.android.fragment.FragmentCallback;
import cn.sybedor.android.fragment.SearchTextCallback;
import cn.sybedor.android.provider.FileType;
import cn.norvavio.livespace.R;

public class SearchActivity extends BaseFragmentActivity {
    
    @Override
    public void setupTitleBar() {
        
    }
    
    @Override
    public void setupToolBar() {
        
    }
    
    @Override
    public int getContentLayoutId() {
        return R.layout.activity_search;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenName("screen_search");
        
        String path = getIntent().getStringExtra("current_path");
        int mediaType = getIntent().getIntExtra("media_type", -1);
        
        Fragment fragment = getFragmentHost().findFragmentById(R.id.activity_search_fragment);
        if (path != null && fragment instanceof SearchTextCallback) {
            ((SearchTextCallback) fragment).onSearchText(path);
        }
        // An out-of-range or missing type ends here, after the path has already been passed on.
        if (mediaType < 0 || mediaType > 4) {
            return;
        }
        if (fragment instanceof FragmentCallback) {
            ((FragmentCallback) fragment).setSearchType(mediaType);
        }
        if (fragment instanceof SearchFragment) {
            ((SearchFragment) fragment).setSearchProvider(FileType.FILE);
        }
    }
    
    /**
     * Returns true without starting any search of its own, so the search key does nothing more on
     * this screen.
     */
    @Override
    public boolean onSearchRequested() {
        return true;
    }
}
