/*
 * Browses a remote folder tree as a list or a grid, loading each folder's rows through a loader
 * whose query URI is built from the current directory and a sort order. A click goes from
 * onItemClick to performOperation and back through handleAction to openFile, which either enters a
 * folder or opens, views or fetches a file. Entering a folder pushes its scroll position onto a
 * stack, and onCursorLoaded restores that position when a folder reloads into an empty view; a
 * dropdown of parent folders allows jumps upward. onActionSelected dispatches numeric action ids
 * from the title bar and menus, and listMode decides which view and adapter each step touches.
 * createChangedFileDialog, called from onCreateView, creates the views, adapters and history that
 * the navigation and action methods rely on.
 */
package cn.sybedor.android.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.sybedor.android.filebrowser.FileCategory;
import cn.sybedor.android.filebrowser.FileListCursor;
import cn.sybedor.android.filebrowser.FolderPosition;
import cn.sybedor.android.filebrowser.PathStack;
import cn.sybedor.android.filebrowser.SelectionMode;
import cn.sybedor.android.filebrowser.SpecialFolders;
import cn.sybedor.android.filebrowser.activity.ActionType;
import cn.sybedor.android.filebrowser.activity.LocalFileBrowserActivity;
import cn.sybedor.android.filebrowser.activity.SearchActivity;
import cn.sybedor.android.filebrowser.adapter.GridFileAdapter;
import cn.sybedor.android.filebrowser.adapter.ListFileAdapter;
import cn.sybedor.android.gallery.ImageViewActivity;
import cn.sybedor.android.provider.FileRequest;
import cn.sybedor.android.provider.FileTypes;
import cn.sybedor.android.provider.KssFile;
import cn.sybedor.android.provider.KssFolder;
import cn.sybedor.android.provider.KssProvider;
import cn.sybedor.android.provider.NotifyMode;
import cn.sybedor.android.service.aidl.FileStoreInfo;
import cn.sybedor.android.service.aidl.ILocalFileService;
import cn.sybedor.android.theme.ThemeManager;
import cn.sybedor.android.utils.NetworkUtils;
import cn.sybedor.android.utils.StorageUtils;
import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.service.ServiceHolder;
import cn.sybedor.widget.ActionItem;
import cn.sybedor.widget.CheckableActionItem;
import cn.sybedor.widget.SimpleActionItem;
import cn.sybedor.widget.TitleBarStyle;
import cn.norvavio.livespace.R;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.util.LangUtils;

/**
 * Shares listAdapter, gridAdapter, listView and gridView with its base class. Both adapters
 * receive each loaded cursor, but only the view chosen by listMode is attached to contentLayout.
 */
public class FileBrowserFragment extends FileBrowserBaseFragment {

    protected View emptyView;
    protected View navigationView;
    /**
     * True when the list view is attached and false for the grid. It is read throughout to pick
     * which view or adapter to update, and the view-switch actions store it in preferences.
     */
    protected boolean listMode;
    protected LinearLayout contentLayout;
    /**
     * Pixel indent added for each dropdown level, set to one twenty-fourth of the screen width; on
     * a 720 px wide screen each level indents 30 px more.
     */
    private int indentStep;
    private View refreshPrompt;
    /**
     * When true, getSelectionActions offers the clear-all item; when false, it offers select-all.
     * The actions that leave multi-select reset it to false.
     */
    private boolean selectAll;
    // refresh prompt is currently shown
    private boolean loading;

    /**
     * Sort clause sent with every load request. changeSortOrder replaces it and reloads only when
     * the text actually changes.
     */
    protected String sortOrder = "type,name COLLATE LOCALIZED";
    /**
     * Animations for refreshPrompt, loaded in initRefreshAnimations. hideAnimation keeps its end
     * state, so the prompt stays hidden after it runs.
     */
    private Animation hideAnimation, showAnimation;
    // reload the folder when the path changes after a search
    private boolean searchPending;
    /**
     * Stack of saved folder positions. openFile pushes the folder being left before descending,
     * and openDocument trims the stack before backward jumps, so its top can describe the folder
     * being returned to.
     */
    private PathStack pathHistory;

    @Override
    public int getLayoutResId() {
        return R.layout.file_browser_content_view;
    }

    @Override
    public TitleBarStyle getTitleStyle() {
        return TitleBarStyle.Back;
    }

    @Override
    protected void onInitListAdapter() {
        // Switches the empty text from loading to empty-folder. The prompt is hidden only if
        // onInitGridAdapter had started it, so the hide animation runs once per shown prompt.
        setViewText(emptyView, R.id.empty_message, gridAdapter.getCount() == 0, R.string.empty_folder);
        if (loading) {
            refreshPrompt.startAnimation(hideAnimation);
            loading = false;
        }
        dismissMenu();
    }

    @Override
    protected void onInitGridAdapter() {
        // Shows the loading text while the grid has no rows. The refresh prompt appears only with
        // a network connection, and loading records this so later callbacks know to hide it.
        setViewText(emptyView, R.id.empty_message, gridAdapter.getCount() == 0, R.string.file_loading);
        if (getActivity() != null && NetworkUtils.isNetworkAvailable(getActivity())) {
            refreshPrompt.startAnimation(showAnimation);
            loading = true;
        }
    }

    @Override
    protected void onRefreshData() {
        // Performs the same closing steps as onInitListAdapter once fresh data arrives: the
        // empty-folder text if the grid holds no rows, then the prompt and any open menu are
        // hidden.
        setViewText(emptyView, R.id.empty_message, gridAdapter.getCount() == 0, R.string.empty_folder);
        if (loading) {
            refreshPrompt.startAnimation(hideAnimation);
            loading = false;
        }
        dismissMenu();
    }

    @Override
    public ActionItem getDefaultAction() {
        // This is the id that onActionSelected routes to onBackPressed.
        return new SimpleActionItem(3003);
    }

    @Override
    public ActionItem getHomeAction() {
        // At the root, 3002 makes onActionSelected finish the activity. Elsewhere, 3003 goes
        // through onBackPressed to the parent folder.
        if (LangUtils.equals(getCurrentDir(), "/")) {
            return new SimpleActionItem(3002);
        }
        return new SimpleActionItem(3003);
    }

    @Override
    public ArrayList<ActionItem> getFolderActions() {
        ArrayList<ActionItem> actions = new ArrayList<ActionItem>();
        // 3011 starts the upload browser from onActionSelected, aimed at the current folder, or at
        // / when inside the share root.
        actions.add(new SimpleActionItem(3011));
        return actions;
    }

    @Override
    public ArrayList<ActionItem> getNormalActions() {
        ArrayList<ActionItem> actions = new ArrayList<ActionItem>();
        // Each of these works on getSelectedPaths and shows a prompt when it is empty;
        // onActionSelected handles all four.
        actions.add(new SimpleActionItem(3000));
        actions.add(new SimpleActionItem(3001));
        actions.add(new SimpleActionItem(3107));
        actions.add(new SimpleActionItem(3012));
        return actions;
    }

    @Override
    public ArrayList<ActionItem> getItemActions() {
        ArrayList<ActionItem> actions = new ArrayList<ActionItem>();
        actions.add(new SimpleActionItem(3007));
        actions.add(new SimpleActionItem(3106));
        // Folders under the share root do not get 3400.
        if (!getCurrentDir().startsWith(KssFolder.getShareRoot())) {
            actions.add(new SimpleActionItem(3400));
        }
        // Offers whichever view is not currently shown: 3101 switches to the grid and 3100 to the
        // list.
        if (listMode) {
            actions.add(new SimpleActionItem(3101));
        } else {
            actions.add(new SimpleActionItem(3100));
        }
        // 3102 to 3105 pick sort orders through changeSortOrder.
        actions.add(new SimpleActionItem(3102));
        actions.add(new SimpleActionItem(3103));
        actions.add(new SimpleActionItem(3104));
        actions.add(new SimpleActionItem(3105));
        return actions;
    }

    @Override
    public ArrayList<ActionItem> getSelectionActions() {
        ArrayList<ActionItem> actions = new ArrayList<ActionItem>();
        // A checkable toggle. After 3009 selects every row, selectAll and refreshActionBar swap it
        // to 3010, which clears the selection.
        if (selectAll) {
            actions.add(new CheckableActionItem(3010));
        } else {
            actions.add(new CheckableActionItem(3009));
        }
        return actions;
    }

    @Override
    public boolean isMenuEnabled() {
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Checks the adapter of the visible view, so the loading text shows only while nothing is
        // on screen. The args come from createChangedFileDialog, navigateTo or loadContent,
        // carrying load_data_uri and load_data_order.
        boolean empty = listMode ? listAdapter.getCount() == 0 : gridAdapter.getCount() == 0;
        setViewText(emptyView, R.id.empty_message, empty, R.string.file_loading);
        return super.onCreateLoader(id, args);
    }

    /**
     * Each dropdown item's tag holds the root caption plus a folder path. Stripping the caption
     * gives the folder to open, and navigateTo with true trims the position history for it before
     * the dropdown closes.
     */
    private View.OnClickListener dropdownItemListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            final String path = toRelativePath((String) v.getTag());
            navigateTo(path, true);
            setDropdownVisible(false);
        }
    };

    /**
     * Builds one row of the parent-folder dropdown. The tag keeps the full caption-prefixed path
     * for dropdownItemListener. The label is the root caption when the relative path is just /,
     * and the special-folder display name otherwise.
     */
    private View createDropdownItem(int indent, int icon, String caption, String path) {
        View item = LayoutInflater.from(getActivity()).inflate(R.layout.dropdown_item, null);
        item.findViewById(R.id.list_item).setPadding(indent, 0, 0, 0);
        ((ImageView) item.findViewById(R.id.item_icon)).setImageResource(icon);
        TextView pathName = (TextView) item.findViewById(R.id.path_name);
        String temp = toRelativePath(path);
        pathName.setText(temp.length() > 1 ?
                SpecialFolders.getDisplayName(temp) : getString(R.string.livespace));
        item.setOnClickListener(dropdownItemListener);
        item.setTag(path);
        return item;
    }

    private void setDropdownVisible(boolean visible) {
        navigationView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Strips the root caption from a dropdown path: with caption R, R maps to / and R/a/b maps to
     * /a/b. Any other string, including null, maps to the empty string, which navigateTo ignores.
     */
    private String toRelativePath(String full) {
        String root = getString(R.string.livespace);
        if (!TextUtils.isEmpty(full) && full.startsWith(root)) {
            return LangUtils.equals(full, root) ? "/" :
                    full.substring(root.length());
        }
        return "";
    }

    // Fills the dropdown with one entry per parent folder of the current path
    private void toggleNavigationDropdown() {
        // Nothing opens at the root or in multi-select. Otherwise each call toggles the dropdown:
        // the list is rebuilt each time it opens, and it is hidden when already visible.
        if (!LangUtils.equals(getCurrentDir(), "/")
                && getSelectMode() != SelectionMode.MULTISELECT) {
            if (navigationView == null || navigationView.getVisibility() != View.VISIBLE) {
                LinearLayout layout = (LinearLayout) navigationView
                        .findViewById(R.id.dropdown_navigation_list);
                layout.removeAllViews();
                String fullPath = getString(R.string.livespace) + getCurrentDir();
                int indent = 0;
                int end;
                // Each slash ends one entry. With root caption R and current dir /a/b, fullPath is
                // R/a/b; this gives R (path R, one indent step) and a (path R/a, two steps). b has
                // no slash after it, so the current folder is not listed.
                for (int start = 0; start != -1; start = end + 1) {
                    end = fullPath.indexOf("/", start);
                    if (end == -1) {
                        break;
                    }
                    indent += indentStep;
                    layout.addView(createDropdownItem(indent, R.drawable.dropdown_icon_folder,
                            fullPath.substring(start, end), fullPath.substring(0, end)));
                }
                // The dropdown stays closed if no entry was added.
                if (layout.getChildCount() > 0) {
                    setDropdownVisible(true);
                }
            } else {
                setDropdownVisible(false);
            }
        }
    }

    /**
     * Runs the hide animation once at setup so the prompt starts out of sight; fillAfter keeps it
     * there.
     */
    private void initRefreshAnimations() {
        hideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.refresh_bar_hide);
        showAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.refresh_bar_show);
        hideAnimation.setFillAfter(true);
        refreshPrompt.startAnimation(hideAnimation);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // Items are cursors positioned on the clicked row; an empty cursor is ignored.
        if (item != null && item instanceof Cursor) {
            Cursor cursor = (Cursor) item;
            if (cursor.getCount() > 0) {
                KssFile file = new KssFile(cursor);

                // hide dropdown view
                if (navigationView != null && navigationView.getVisibility() == View.VISIBLE) {
                    setDropdownVisible(false);
                }

                // In normal mode the click goes to performOperation with token 0, which
                // handleAction sends to openFile. In multi-select it toggles the row's checkbox
                // image, in list or grid style, and toggles the path in the selection.
                switch (getSelectMode()) {
                    case NORMAL:
                        performOperation(0, new Object[] {
                            file
                        });
                        break;
                    case MULTISELECT:
                        String path = file.getPath();
                        // Special folders and share-root items cannot be selected, matching the
                        // select-all walk in onActionSelected.
                        if (!SpecialFolders.isSpecialFolder(path)
                                && !SpecialFolders.isInShareRoot(path)) {
                            if (getSelectedPaths().contains(path)) {
                                if (listMode) {
                                    ((ImageView) view.findViewById(R.id.file_checkbox))
                                            .setImageResource(R.drawable.icon_unchecked);
                                } else {
                                    ((ImageView) view.findViewById(R.id.file_checkbox))
                                            .setImageResource(R.drawable.icon_unchecked_grid);
                                }
                                removeSelectedPath(path);
                            } else {
                                if (listMode) {
                                    ((ImageView) view.findViewById(R.id.file_checkbox))
                                            .setImageResource(R.drawable.icon_checked);
                                } else {
                                    ((ImageView) view.findViewById(R.id.file_checkbox))
                                            .setImageResource(R.drawable.icon_checked_grid);
                                }
                                addSelectedPath(path);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the browser UI in this order: the dropdown and its outside-touch dismissal, the
     * position history, and both adapters and views with this fragment as their listeners. It then
     * attaches the list or grid according to the stored preference, starts loader 1000 on the
     * current folder, and sets up the title bar and refresh prompt.
     */
    private void createChangedFileDialog() {
        navigationView = findView(R.id.dropdown_navigation);
        navigationView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A press below the dropdown's measured height closes the dropdown and
                    // consumes the touch; every other touch passes through.
                    if (event.getY() > v.getMeasuredHeight()) {
                        setDropdownVisible(false);
                        return true;
                    }
                }
                return false;
            }
        });

        pathHistory = new PathStack();
        refreshPrompt = findView(R.id.refresh_prompt);
        emptyView = findView(android.R.id.empty);
        contentLayout = (LinearLayout) findView(R.id.file_browser_content);
        listAdapter = new ListFileAdapter(this, this, getPrefsName(), getActivity(), null, false);
        gridAdapter = new GridFileAdapter(this, this, getPrefsName(), getActivity(), null, false);
        listView = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.single_list_view, null);
        gridView = (GridView) LayoutInflater.from(getActivity()).inflate(R.layout.single_grid_view, null);
        listView.setAdapter(listAdapter);
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemLongClickListener(this);
        gridView.setOnItemClickListener(this);
        gridView.setOnScrollListener(this);
        // With no stored value the list is shown. The view-switch actions write under
        // getViewPrefKey, which here also returns FileCategory.All.
        if (getPrefs()
                .getBoolean(FileCategory.All.toString(), true)) {
            listMode = true;
            contentLayout.addView(listView, new LinearLayout.LayoutParams(-1, -1));
        } else {
            listMode = false;
            contentLayout.addView(gridView, new LinearLayout.LayoutParams(-1, -1));
        }
        onViewsCreated();
        // Loader 1000 is the folder loader. navigateTo and loadContent restart the same id with
        // new args, so the old query is replaced.
        Uri uri = FileRequest.buildQueryUri(getCurrentDir(),
                1, 1, null, -1, null, NotifyMode.AUTO, true);
        Bundle args = new Bundle();
        args.putParcelable("load_data_uri", uri);
        args.putString("load_data_order", sortOrder);
        getLoaderManager().initLoader(1000, args, this);

        // The title and action items depend on getCurrentDir and listMode, so they are set only
        // after the view mode is known.
        refreshActionBar();
        updateTitle();
        initRefreshAnimations();
    }

    @Override
    public void onRefresh() {
        // Here a refresh request opens or closes the parent-folder dropdown rather than reloading
        // data.
        toggleNavigationDropdown();
    }

    /**
     * Restarts the folder loader with a new query and order, leaving the attached view in place.
     */
    private void loadContent(Uri uri, String order) {
        Bundle args = new Bundle();
        args.putParcelable("load_data_uri", uri);
        args.putString("load_data_order", order);
        getLoaderManager().restartLoader(1000, args, this);
    }

    private void navigateTo(String path, boolean needSaveScrolledPosition) {
        // Empty paths come from dropdown entries that do not start with the root caption, and they
        // are ignored.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // Jumps from the dropdown or from back trim the position history for the destination.
        // openFile passes false because it has just pushed the folder it is leaving.
        if (needSaveScrolledPosition) {
            openDocument(path);
        }
        setCurrentDir(path);
        Uri uri = FileRequest.buildQueryUri(path, 1,
                1, null, -1,
                null, NotifyMode.AUTO, true);
        Bundle args = new Bundle();
        args.putParcelable("load_data_uri", uri);
        args.putString("load_data_order", sortOrder);
        // Clearing the visible adapter makes onCursorLoaded see an empty view, which triggers the
        // scroll reset and position restore for the new folder.
        if (listMode) {
            listAdapter.setCursor((Cursor) null);
        } else {
            gridAdapter.setCursor((Cursor) null);
        }
        if (loading) {
            refreshPrompt.startAnimation(hideAnimation);
            loading = false;
        }
        getLoaderManager().restartLoader(1000, args, this);
        refreshActionBar();
        updateTitle();
    }

    @Override
    protected void handleAction(int token, ServiceHolder client, Object[] result) {
        switch (token) {
            case 0:
                openFile(client, (KssFile) result[0]);
                break;
            default:
                break;

        }
    }

    @Override
    public void onCursorLoaded(Loader<Cursor> loader, Cursor c) {
        super.onCursorLoaded(loader, c);
        // Read before the new cursor is set, so it tells whether the view was empty. A reload of a
        // folder already on screen keeps its scroll. A navigation, whose cursor navigateTo
        // cleared, starts at the top.
        boolean wasEmpty = listMode ? listAdapter.getCount() == 0 : gridAdapter.getCount() == 0;
        if (loader instanceof FileListCursor) {
            listAdapter.setExtraInfo(((FileListCursor) loader).getExtraInfo());
            gridAdapter.setExtraInfo(((FileListCursor) loader).getExtraInfo());
        }
        // Both adapters get the cursor, so switching views needs no reload.
        listAdapter.setCursor(c);
        gridAdapter.setCursor(c);
        setViewText(emptyView, R.id.empty_message, gridAdapter.getCount() == 0, R.string.empty_folder);
        if (wasEmpty) {
            if (listMode) {
                listView.setSelection(0);
            } else {
                gridView.setSelection(0);
            }
            FolderPosition pos = getSavedPosition();
            // Restores only when the top saved entry belongs to this folder. An example is the
            // entry pushed when /a was left for /a/b, if popUntil left it on top.
            if (pos != null && pos.path.equals(getCurrentDir())) {
                // restore the saved scroll position of this folder
                if (listMode) {
                    listView.setSelectionFromTop(pos.position, pos.top);
                } else {
                    gridView.setSelection(pos.position);
                }
            }
        }
    }


    @Override
    public void setBrowseMode(SelectionMode browseMode) {
        // During multi-select, long clicks are turned off on the visible view, and they are turned
        // back on in normal mode; the hidden view keeps its listener as it was. The visible
        // adapter is then redrawn for the new mode.
        super.setBrowseMode(browseMode);
        switch (getSelectMode()) {
            case NORMAL:
                if (listMode) {
                    listView.setOnItemLongClickListener(this);
                } else {
                    gridView.setOnItemLongClickListener(this);
                }
                break;
            case MULTISELECT:
                if (listMode) {
                    listView.setOnItemLongClickListener(null);
                } else {
                    gridView.setOnItemLongClickListener(null);
                }
                break;
            default:
                break;
        }
        if (listMode) {
            listAdapter.notifyDataSetChanged();
        } else {
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps a sort action id to its order clause; unknown ids keep the current one. The loader
     * restarts only when the text differs, so picking the current sort again does nothing.
     */
    private void changeSortOrder(int id) {
        String order = sortOrder;
        switch (id) {
            case 3102:
                order = "type,name COLLATE LOCALIZED";
                break;
            case 3103:
                order = "type,size";
                break;
            case 3104:
                order = "type,modify_time DESC";
                break;
            case 3105:
                order = "type,extension";
                break;
            case 3112:
                order = "parent,name";
                break;
            default:
                break;
        }
        if (!LangUtils.equals(order, sortOrder)) {
            sortOrder = order;
            loadContent(getCurrentUri(), sortOrder);
        }
    }

    @Override
    public void onActionSelected(ActionItem item) {
        // Dispatches title-bar and menu ids. The selection actions share one pattern: check the
        // network, require a non-empty selection, start the operation, then return to normal mode
        // and redraw the visible adapter.
        int id = item.getId();
        switch (id) {
            case 3000:
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    if (getSelectedPaths().size() == 0) {
                        showToast(getString(R.string.pls_choose_files));
                    } else {
                        // Request codes 1000 here and 1001 for 3107 tell the two dialog activities
                        // apart. The inherited operating flag is set while the activity runs.
                        showFileDialogActivity(1000);
                        operating = true;
                        setBrowseMode(SelectionMode.NORMAL);
                        resetSelectionBar();
                        selectAll = false;
                        if (listMode) {
                            listAdapter.notifyDataSetChanged();
                        } else {
                            gridAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    showNetworkUnavailable();
                }
                break;
            case 3001: {
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    showNetworkUnavailable();
                } else {
                    if (getSelectedPaths().size() == 0) {
                        showToast(getString(R.string.pls_choose_files));
                    } else {
                        showDialog(3);
                        setBrowseMode(SelectionMode.NORMAL);
                        resetSelectionBar();
                        selectAll = false;
                        if (listMode) {
                            listAdapter.notifyDataSetChanged();
                        } else {
                            gridAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 3002:
                getActivity().finish();
                break;
            case 3003:
                onBackPressed();
                break;
            case 3007:
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    showNetworkUnavailable();
                } else {
                    // Calls the provider's refresh_path method with a FORCE query URI for the
                    // current folder, instead of the AUTO one the loader uses; the loader itself
                    // is not restarted here.
                    Uri uri = FileRequest.buildQueryUri(getCurrentDir(),
                            1, 1, null, -1, null, NotifyMode.FORCE, true);
                    KssProvider.callProvider(getActivity().getContentResolver(),
                            KssProvider.getContentUri(),
                            "refresh_path", uri.toString(), null);
                }
                break;
            case 3009: {
                selectAll = true;
                refreshActionBar();
                // Uses the visible adapter's cursor; both adapters hold the same cursor after
                // onCursorLoaded.
                Cursor cursor = listMode ? listAdapter.getCurrentCursor() : gridAdapter.getCurrentCursor();
                if (cursor != null) {
                    // Walks every row from the first, adding all paths except special folders and
                    // share-root items. The cursor is left after the last row.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String path = cursor.getString(cursor.getColumnIndex("path"));
                        if (!SpecialFolders.isSpecialFolder(path)
                                && !SpecialFolders.isInShareRoot(path)) {
                            addSelectedPath(path);
                        }
                        cursor.moveToNext();
                    }
                }
                if (listMode) {
                    listAdapter.notifyDataSetChanged();
                } else {
                    gridAdapter.notifyDataSetChanged();
                }
                break;
            }
            case 3010:
                selectAll = false;
                refreshActionBar();
                clearSelection();
                if (listMode) {
                    listAdapter.notifyDataSetChanged();
                } else {
                    gridAdapter.notifyDataSetChanged();
                }
                break;
            case 3011: {
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    showNetworkUnavailable();
                } else {
                    String uploadPath = getCurrentDir();
                    // Share-root folders are not used as upload targets, so the upload starts at /
                    // instead.
                    if (uploadPath.startsWith(KssFolder.getShareRoot())) {
                        uploadPath = "/";
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("upload_path", uploadPath);
                    LocalFileBrowserActivity.start(getActivity(),
                            ActionType.ACTION_UPLOAD.toString(), bundle, false,
                            0);
                }
                break;
            }
            case 3012:
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    showNetworkUnavailable();
                } else {
                    if (getSelectedPaths().size() == 0) {
                        showToast(getString(R.string.pls_choose_files));
                    } else {
                        // The selected set becomes an array for shareLinks. It is then cleared,
                        // along with selectAll, once the share is started.
                        fileOperator.shareLinks(getCurrentDir(),
                                (String[]) getSelectedPaths().toArray(new String[1]), false);
                        setBrowseMode(SelectionMode.NORMAL);
                        resetSelectionBar();
                        clearSelection();
                        selectAll = false;
                        if (listMode) {
                            listAdapter.notifyDataSetChanged();
                        } else {
                            gridAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 3100: {
                // Swaps the attached widget and restores the saved position if it belongs to this
                // folder. The choice is stored with commit, so the next createChangedFileDialog
                // opens the same view.
                contentLayout.removeView(gridView);
                contentLayout.addView(listView, new LinearLayout.LayoutParams(-1, -1));
                FolderPosition pos = getSavedPosition();
                if (pos != null && pos.path.equals(getCurrentDir())) {
                    listView.setSelectionFromTop(pos.position, pos.top);
                }
                listMode = true;
                getPrefs().edit()
                        .putBoolean(getViewPrefKey().toString(), true)
                        .commit();
                refreshActionBar();
                break;
            }
            case 3101: {
                contentLayout.removeView(listView);
                contentLayout.addView(gridView, new LinearLayout.LayoutParams(-1, -1));
                FolderPosition pos = getSavedPosition();
                if (pos != null && pos.path.equals(getCurrentDir())) {
                    gridView.setSelection(pos.position);
                }
                listMode = false;
                getPrefs().edit()
                        .putBoolean(getViewPrefKey().toString(), false)
                        .commit();
                refreshActionBar();
                break;
            }
            case 3102:
            case 3103:
            case 3104:
            case 3105:
            case 3112:
                changeSortOrder(item.getId());
                break;
            case 3106:
                // searchPending makes the next onPathChanged reload the folder the search returns
                // to.
                openSearch();
                searchPending = true;
                break;
            case 3107:
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    showNetworkUnavailable();
                } else {
                    if (getSelectedPaths().size() == 0) {
                        showToast(getString(R.string.pls_choose_files));
                    } else {
                        showFileDialogActivity(1001);
                        operating = true;
                        setBrowseMode(SelectionMode.NORMAL);
                        resetSelectionBar();
                        selectAll = false;
                        if (listMode) {
                            listAdapter.notifyDataSetChanged();
                        } else {
                            gridAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 3400:
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    showNetworkUnavailable();
                } else {
                    // getItemActions offers this only outside the share root; it just needs a
                    // connection before its dialog.
                    showDialog(1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Type 0 rows are folders: the current scroll is pushed before entering, so back can restore
     * it. Type 1 rows are files, and other types do nothing.
     */
    protected void openFile(ServiceHolder client, KssFile file) {
        String path = file.getPath();
        switch (file.getInt("type")) {
            case 0:
                String newPath = file.getPath();
                saveScrollPosition();
                navigateTo(newPath, false);
                break;
            case 1:
                openFileLocally(client, file, path);
                break;
            default:
                break;
        }
    }

    protected void openFileLocally(ServiceHolder client, KssFile file, String path) {
        if (!StorageUtils.isStorageAvailable()) {
            showStorageNotReady();
        } else {
            // Reads the column named by the first FileTypes type name. A value of 1 opens the
            // image viewer on the file's path; any other value goes through the local file
            // service.
            int ftype = file.getInt(FileTypes.getInstance().getTypeNames()[0]);
            if (ftype == 1) {
                Intent intent = new Intent(getActivity(), ImageViewActivity.class);
                intent.setAction("ACTION_FOLDER_BROWSER");
                intent.putExtra("path", path);
                startActivity(intent);
            } else {
                // The selection is reset to just this file before any dialog is shown.
                clearSelection();
                ILocalFileService service = client.getLocalFileService();
                String token = client.getAccount();
                addSelectedPath(path);
                try {
                    // A local copy whose sha1 matches opens at once, and a differing hash shows
                    // dialog 9. With no local copy, dialog 2 needs a connection first. A
                    // RemoteException from the service skips all of these.
                    FileStoreInfo info = service.getInfo(token, path);
                    String localPath = info.getLocalPath();
                    if (!TextUtils.isEmpty(localPath)) {
                        if (LangUtils.equals(info.getSha1(),
                                file.getString("sha1"))) {
                            openFile(new File(localPath));
                        } else {
                            showDialog(9);
                        }
                    } else {
                        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                            showNetworkUnavailable();
                        } else {
                            showDialog(2);
                        }
                    }
                } catch (RemoteException e) {
                }
            }
        }
    }

    /**
     * List mode stores the first visible row and its child's top offset, which is negative when
     * partly scrolled off; for example, row 12 at -40 px restores with setSelectionFromTop(12,
     * -40). Grid mode stores only the row, with top 0.
     */
    public void saveScrollPosition() {
        if (listMode) {
            View view = listView.getChildAt(0);
            pathHistory.push(new FolderPosition(getCurrentDir(), listView.getFirstVisiblePosition(),
                    view != null ? view.getTop() : 0));
        } else {
            pathHistory.push(new FolderPosition(getCurrentDir(), gridView.getFirstVisiblePosition(),
                    0));
        }
    }

    public FolderPosition getSavedPosition() {
        // Callers check for null before using the result.
        return pathHistory.getTop();
    }

    public FileCategory getViewPrefKey() {
        return FileCategory.All;
    }

    /**
     * Trims pathHistory through popUntil before a backward jump, so getSavedPosition can match the
     * destination.
     */
    public void openDocument(String path) {
        pathHistory.popUntil(path);
    }

    /**
     * Builds the same AUTO query as the first load, used when reloading with a new sort order.
     */
    public Uri getCurrentUri() {
        return FileRequest.buildQueryUri(getCurrentDir(),
                1, 1,
                null, -1, null, NotifyMode.AUTO, true);
    }

    /**
     * Opens search scoped to the current folder, with is_share false; it reports the request as
     * handled in every case.
     */
    public boolean openSearch() {
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        intent.putExtra("is_share", false);
        intent.putExtra("current_path", getCurrentDir());
        startActivity(intent);
        return true;
    }

    @Override
    public void onPathChanged(String path) {
        setCurrentDir(path);
        if (searchPending) {
            navigateTo(path, false);
        }
        searchPending = false;
    }

    @Override
    public boolean shouldShowMenu(boolean isMenu) {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Handles back in priority order: close the dropdown, then leave multi-select, then go up
        // one folder (/a/b goes to /a, and /a goes to /). At / it returns false so the caller can
        // handle back.
        if (navigationView != null && navigationView.getVisibility() == View.VISIBLE) {
            setDropdownVisible(false);
            return true;
        } else if (getBrowseMode() == SelectionMode.MULTISELECT) {
            setBrowseMode(SelectionMode.NORMAL);
            resetSelectionBar();
            clearSelection();
            selectAll = false;
            return true;
        } else if (!LangUtils.equals(getCurrentDir(), "/")) {
            File file = new File(getCurrentDir());
            navigateTo(file.getParent(), true);
            return true;
        }
        return false;
    }

    @Override
    public void updateTitle() {
        if (getSelectMode() == SelectionMode.MULTISELECT) {
            setTitleText(getString(R.string.selected_files_size, getSelectedPaths().size()));
        } else {
            String path = getCurrentDir();
            // The root yields an empty file name and shows the app caption. Other folders show
            // their display name with the title-down icon, taken from the theme when the theme
            // manager is available.
            if (TextUtils.isEmpty(FileUtils.getFileName(path))) {
                setTitle(false, getString(R.string.livespace));
            } else {
                Drawable bg = getResources().getDrawable(R.drawable.icon_title_down);
                Drawable titlebg = ThemeManager.getInstance(getActivity()).isAvailable() ?
                        ThemeManager.getInstance(getActivity()).getSrcDrawable(getActivity(), "icon_title_down") : bg;
                setTitle(false, SpecialFolders.getDisplayName(path),
                        null, null, titlebg, null);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Releases the receivers registered in onCreateView before the base class tears down the
        // view.
        unregisterTransReceiver();
        unregisterSyncReceiver();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = super.onCreateView(inflater, container, savedInstance);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // For example, a 1080 px wide display gives a 45 px step per dropdown level.
        indentStep = metrics.widthPixels / 24;
        // Runs after the base view exists, because createChangedFileDialog looks up its children
        // through findView.
        createChangedFileDialog();
        registerTransReceiver();
        registerSyncReceiver();
        return view;
    }

}
