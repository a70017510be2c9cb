/*
 * Exercises SearchActivity against the cloud. A query that matches nothing shows the
 * no_search_data message. A query that matches a folder, a text file and a picture lists all
 * three, and each kind of hit opens a different way. The second test launches the activity
 * directly with a media_type extra and checks that only the picture survives the filter. Both
 * tests seed the cloud, sign in and wait for the root listing before they search.
 */
package cn.sybedor.android.filebrowser.activity;

import static cn.sybedor.android.CloudScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.norvavio.livespace.R;
import cn.sybedor.android.CloudScreens;
import cn.sybedor.android.fragment.SybedorTabActivity;
import cn.sybedor.android.gallery.ImageViewActivity;

/** Search the cloud tree under the current folder by name, and open what it finds. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        CloudScreens.start();
    }

    @After
    public void tearDown() {
        CloudScreens.stop();
    }

    /**
     * Types the key, clicks activity_search_clear to run the search and waits until the results
     * list has an adapter. On a second call the adapter is already set from the earlier search, so
     * callers must then wait for their own content.
     */
    static void search(SearchActivity search, ListView results, String key) {
        type(search, R.id.activity_search_edittext, key);
        click(search, R.id.activity_search_clear);
        waitFor(() -> results.getAdapter() != null);
    }

    @Test
    public void searchAndOpen() throws Exception {
        cloudFile("/plans", null);
        cloudFile("/plan.txt", "text");
        cloudPicture("/plan.png", 0x0000ff);
        SybedorTabActivity tab = signedIn();
        // Waits until the seeded files show in the cloud root before searching.
        waitFor(() -> cloudNames("/").contains("plan.png"));

        more(tab, "files", 3106);
        SearchActivity search = (SearchActivity) follow(tab);
        ListView results = (ListView) search.findViewById(R.id.activity_search_listview);
        TextView empty = (TextView) search.findViewById(R.id.empty_message);
        search(search, results, "nothing-like-it");
        waitFor(() -> search.getString(R.string.no_search_data).equals(empty.getText().toString()));

        search(search, results, "plan");
        // The key plan matches plans, plan.txt and plan.png by name, hence three hits.
        waitFor(() -> names(results).size() == 3);
        // A folder hit reopens the tab activity at that folder, passed as the current_path extra.
        results.performItemClick(null, names(results).indexOf("plans"), 0);
        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        Intent folder = shadowOf(search).getNextStartedActivity();
        assertEquals(SybedorTabActivity.class.getName(), folder.getComponent().getClassName());
        assertEquals("/plans", folder.getStringExtra("current_path"));

        // A picture hit opens the image viewer.
        results.performItemClick(null, names(results).indexOf("plan.png"), 0);
        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        assertEquals(ImageViewActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());

        // Any other file is not opened directly; the user is asked about a download.
        results.performItemClick(null, names(results).indexOf("plan.txt"), 0);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null); // offered for download
        assertEquals(search.getString(R.string.download_file_dlg_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void aMediaTypeKeepsToItsFiles() throws Exception {
        cloudFile("/plan.txt", "text");
        cloudPicture("/plan.png", 0x0000ff);
        signedIn();
        waitFor(() -> cloudNames("/").contains("plan.png"));
        // With media_type 0 the search keeps plan.png and drops plan.txt.
        SearchActivity search = launch(SearchActivity.class,
                new Intent().putExtra("current_path", "/").putExtra("media_type", 0));
        ListView results = (ListView) search.findViewById(R.id.activity_search_listview);
        search(search, results, "plan");
        waitFor(() -> names(results).contains("plan.png"));
        // Waiting for plan.png first ensures the results have arrived, so a size of one shows that
        // plan.txt was filtered out.
        assertEquals(1, names(results).size());
    }
}
