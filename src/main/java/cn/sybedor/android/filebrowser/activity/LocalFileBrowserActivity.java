/*
 * Lets the user browse local storage in one of three modes, chosen by the intent action: upload
 * (pick files by category or folder and hand their paths to a transport service), backup (pick
 * folders and return their paths as the result) or download (pick a destination directory and
 * return it). onCreate reads the action and extras, then runs initViews, bindListeners and
 * handleSelectType in that order, and sets up the storage-root picker last. The selection list,
 * the file list shared with the adapter and currentDir are shared state. navigateTo and
 * loadCategory refill the file list, and updateTitleAndButtons redraws the title and buttons after
 * each change.
 */
package cn.sybedor.android.filebrowser.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sybedor.android.BaseActivity;
import cn.sybedor.android.filebrowser.FileCategory;
import cn.sybedor.android.filebrowser.FileCategoryResolver;
import cn.sybedor.android.filebrowser.SpecialFolders;
import cn.sybedor.android.logging.Logger;
import cn.sybedor.android.widget.MessageToast;
import cn.sybedor.android.utils.FlingRunnable;
import cn.sybedor.android.utils.StorageUtils;
import cn.sybedor.service.ServiceHolder;
import cn.sybedor.widget.ActionItem;
import cn.sybedor.widget.ActionItem2;
import cn.sybedor.widget.CheckableActionItem;
import cn.sybedor.widget.DialogBuilder;
import cn.sybedor.widget.IconClickListener;
import cn.sybedor.widget.TitleBarStyle;
import cn.norvavio.livespace.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class LocalFileBrowserActivity extends BaseActivity implements View.OnClickListener {

    private View contentView;
    private LinearLayout categoryPage;
    private LinearLayout uploadButtons;
    private LinearLayout backupButtons;
    private LinearLayout downloadButtons;
    private Button uploadButton;
    private TextView uploadToText;
    private TextView downloadPathText;
    private View emptyView;
    LayoutInflater inflater;
    /**
     * Starts at the sdcard path; onCreate replaces it with the "default_path" extra only when that
     * path is an existing directory.
     */
    File currentDir = new File(StorageUtils.getSdcardPath());
    File externalRoot;
    private ListView fileListView;
    /**
     * Keeps files in the order they were picked; selectFile checks contains first, so a file is
     * never held twice.
     */
    private ArrayList selectedFiles = new ArrayList();
    /**
     * Created in onCreate before initViews, because the adapter built there wraps this same list
     * and is redrawn with notifyDataSetChanged after each refill.
     */
    ArrayList fileList;

    // Sdcard List
    private LinearLayout sdcardLayout;
    private LinearLayout sdcardListContainer;
    private RelativeLayout sdcardTitleBar;
    TextView sdcardTitle;
    private ImageView arrowImage;
    /**
     * The picker and its title bar appear only when there are at least two roots.
     */
    private File[] sdcardRoots;
    ScrollView sdcardScrollView;

    private String uploadPath;
    private CheckBox defaultCheckBox;

    private CheckableActionItem selectAllItem;
    private ActionItem2 newFolderItem;
    /**
     * True when the intent carried a "select_type" extra; onBackPressed then closes the screen
     * instead of going back to the category page.
     */
    private boolean isSelectMode;

    FileCategoryResolver browserHelper;
    FileCategory currentCategory = FileCategory.All;
    /**
     * Used by both navigateTo and refreshList, so folder listings and category results share one
     * order.
     */
    private Comparator sortComparator = new FileNameComparator(this);

    FileFilter uploadFilter = new UploadFileFilter(this);
    private FileFilter backupFilter = new BackupFileFilter(this);
    FileListAdapter fileAdapter;
    /**
     * Taken from the intent action with ActionType.valueOf, so the action string must be the exact
     * name of a constant.
     */
    ActionType actionType;

    /**
     * Shows a toast and starts nothing when the sdcard is unavailable. An empty actionType leaves
     * the intent without an action, and onCreate then finishes at once. With isForResult,
     * requestCode comes back to the caller's onActivityResult.
     */
    public static void start(Activity context, String actionType, Bundle bundle, boolean isForResult, int requestCode) {
        if (!StorageUtils.isSdcardAvailable()) {
            Toast.makeText(context, context.getString(R.string.sdcard_invalid), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent fileBrowserIntent = new Intent(context, LocalFileBrowserActivity.class);
        if (!TextUtils.isEmpty(actionType)) {
            fileBrowserIntent.setAction(actionType);
        }
        if (bundle != null) {
            fileBrowserIntent.putExtras(bundle);
        }
        if (isForResult) {
            context.startActivityForResult(fileBrowserIntent, requestCode);
        } else {
            context.startActivity(fileBrowserIntent);
        }
    }

    /**
     * Id 3003 is handled as a back press in onActionItemClick.
     */
    private ActionItem titleBarItem = new ActionItem2(3003);

    /**
     * Builds absolute paths in selection order; with nothing selected it returns an empty array,
     * not null.
     */
    final String[] getSelectedPaths() {
        String[] paths = new String[selectedFiles.size()];
        int size = selectedFiles.size();
        for (int i = 0; i < size; i++) {
            paths[i] = ((File) selectedFiles.get(i)).getAbsolutePath();
        }
        return paths;
    }

    /**
     * Called after every selection change and navigation. Backup only resets the fixed title.
     * Download shows the current folder path. Upload puts the count in both the title and the
     * button label, e.g. three picked files give the label text plus "(3)", and enables the button
     * only when at least one file is picked. The upload button is looked up only in upload mode,
     * which is the only branch that touches it.
     */
    private void updateTitleAndButtons() {
        switch (actionType) {
            case ACTION_BACKUP:
                setTitle(R.string.title_backup);
                break;
            case ACTION_DOWNLOAD:
                downloadPathText.setText(currentDir.getPath());
                break;
            case ACTION_UPLOAD:
                if (selectedFiles.size() == 0) {
                    setTitle(R.string.title_upload);
                    uploadButton.setEnabled(false);
                } else {
                    setTitle(getString(R.string.selected_files_size, Integer.valueOf(selectedFiles.size())));
                    uploadButton.setEnabled(true);
                }
                uploadButton.setText(getString(R.string.upload) + "(" + selectedFiles.size() + ")");
                break;
            default:
                break;
        }
    }

    /**
     * The toast appears only when the service reports at least one task added; a RemoteException
     * is logged and the user sees nothing.
     */
    private void uploadFiles(ServiceHolder serviceHolder, String[] paths) {
        try {
            int count = serviceHolder.getTransportService().bgUpload(paths, uploadPath);
            if (count > 0) {
                new MessageToast(this, R.string.message_add_task_success).setDuration(1000).show();
            }
        } catch (RemoteException e) {
            Logger.e("LocalFileBrowserActivity", "add file upload failed", e);
        }
    }

    /**
     * Switches to the list view and empties it at once, so entries from the previous folder or
     * category are not shown while CategoryLoadTask runs.
     */
    void loadCategory(FileCategory category, boolean showTitle) {
        if (externalRoot == null) {
            externalRoot = Environment.getExternalStorageDirectory();
        }
        switchMode(false, showTitle);
        fileList.clear();
        fileAdapter.notifyDataSetChanged();
        new CategoryLoadTask(this, category).execute(new Void[0]);
    }

    /**
     * A file that is already selected is skipped without a redraw, so selectAll can run over a
     * list that is partly selected.
     */
    void selectFile(File file) {
        if (!selectedFiles.contains(file)) {
            selectedFiles.add(file);
            updateTitleAndButtons();
        }
    }

    /**
     * Goes through selectFile for each entry, so the title and upload button are refreshed after
     * each file added.
     */
    private void selectAll(List files) {
        Iterator iterator = files.iterator();
        while (iterator.hasNext()) {
            selectFile((File) iterator.next());
        }
    }

    /**
     * 8 is View.GONE. Category mode hides the list and upload bar, shows the category page and
     * drops the selection. List mode puts the select-all item back with its label reset. The item
     * is always removed first, so it is never added twice. showTitle is passed on to the
     * storage-root title bar.
     */
    void switchMode(boolean isInCategoryMode, boolean showTitle) {
        contentView.setVisibility(isInCategoryMode ? 8 : View.VISIBLE);
        fileListView.setVisibility(isInCategoryMode ? 8 : View.VISIBLE);
        categoryPage.setVisibility(isInCategoryMode ? View.VISIBLE : 8);
        uploadButtons.setVisibility(isInCategoryMode ? 8 : View.VISIBLE);
        removeTitleItem(selectAllItem);
        updateSdcardTitleVisibility(showTitle);
        if (isInCategoryMode) {
            setTitle(titleBarItem);
            clearSelection();
        } else {
            selectAllItem.setTitleRes(R.string.select_all);
            addTitleItem(selectAllItem);
        }
    }

    /**
     * Removes by equals; a file that was not selected changes nothing but still redraws the title.
     */
    void deselectFile(File file) {
        selectedFiles.remove(file);
        updateTitleAndButtons();
    }

    final void clearSelection() {
        selectedFiles.clear();
        updateTitleAndButtons();
    }

    boolean isFileSelected(File file) {
        return selectedFiles.contains(file);
    }

    /**
     * Returns the activity's own list rather than a copy, so changes made by callers change the
     * selection.
     */
    final List getSelectedFiles() {
        return selectedFiles;
    }

    /**
     * A destination that is not a directory is ignored, and currentDir stays as it was. Backup
     * keeps its selection across folders so that folders from different places can be picked
     * together; the other modes start each folder with nothing selected. currentDir is updated
     * before updateTitleAndButtons so download mode shows the new path.
     */
    void navigateTo(File destination) {
        if (destination.isDirectory()) {
            if (!actionType.equals(ActionType.ACTION_BACKUP)) {
                clearSelection();
            }
            fileList.clear();
            FileFilter filter = uploadFilter;
            // Download lists with the backup filter as well; only upload uses uploadFilter.
            switch (actionType) {
                case ACTION_BACKUP:
                    filter = backupFilter;
                    break;
                case ACTION_DOWNLOAD:
                    filter = backupFilter;
                    break;
                case ACTION_UPLOAD:
                    filter = uploadFilter;
                    break;
                default:
                    break;
            }
            // listFiles returns null for directories that cannot be read
            File[] files = destination.listFiles(filter);
            if (files != null) {
                fileList.addAll(Arrays.asList(files));
            }
            Collections.sort(fileList, sortComparator);
            fileAdapter.notifyDataSetChanged();
            currentDir = destination;
            setTitle(titleBarItem);
            updateTitleAndButtons();
        }
    }

    /**
     * With no roots or a single root, both the list and its title bar are hidden. Otherwise the
     * rows are rebuilt from scratch, so calling this from each showSdcardList never stacks
     * duplicate rows. Null roots are skipped, and each row's listener gets its own root.
     */
    private void populateSdcards() {
        sdcardRoots = FlingRunnable.getSdcardRoots();
        if (sdcardRoots == null || sdcardRoots.length <= 1) {
            hideSdcardList();
            sdcardTitleBar.setVisibility(8);
            return;
        }
        sdcardListContainer.removeAllViews();
        File[] root = sdcardRoots;
        int length = root.length;
        for (int i = 0; i < length; i++) {
            File item = root[i];
            if (item != null) {
                View sdcardView = inflater.inflate(R.layout.sdcard_item, null);
                ((TextView) sdcardView.findViewById(R.id.sdcard_name)).setText(item.getName());
                sdcardView.setOnClickListener(new CategoryClickListener(this, item));
                sdcardListContainer.addView(sdcardView);
            }
        }
    }

    /**
     * Maps the "select_type" extra to a starting view: 1002 opens the storage root as a folder
     * list, the other codes open a category, and -1 or an unknown code leaves the default page.
     * When run from onCreate, sdcardTitleBar has not been looked up yet, so the title-bar step
     * inside switchMode does nothing here.
     */
    public void handleSelectType() {
        boolean isBelow4_0 = true;
        int selectType = getIntent().getIntExtra("select_type", -1);
        isSelectMode = selectType != -1;
        switch (selectType) {
            case 1002:
                if (externalRoot == null) {
                    externalRoot = Environment.getExternalStorageDirectory();
                }
                navigateTo(externalRoot);
                switchMode(false, true);
                break;
            case 1004:
                // isBelow4_0 is always true, so the title flag is true only on API 13 and lower;
                // on API 14 and up it is false.
                loadCategory(FileCategory.Apk, Build.VERSION.SDK_INT > 13 ? false : isBelow4_0);
                break;
            case 1003:
                loadCategory(FileCategory.Doc, true);
                break;
            case 1005:
                loadCategory(FileCategory.Music, false);
                break;
            case 1000:
                loadCategory(FileCategory.Picture, false);
                break;
            case 1001:
                loadCategory(FileCategory.Video, false);
                break;
            default:
                break;
        }
    }

    /**
     * Needs fileList and actionType to be set already: the adapter wraps fileList, and the mode
     * switch reads actionType. Backup and download show the folder list at once and fill it from
     * currentDir. Upload opens on the category page with the upload button disabled and shows the
     * target folder. The new-folder menu item and the default checkbox exist only in download
     * mode.
     */
    private void initViews() {
        downloadPathText = (TextView) findViewById(R.id.textview_download_path);
        emptyView = findViewById(android.R.id.empty);
        contentView = findViewById(R.id.file_content);
        fileListView = (ListView) findViewById(R.id.file_list);
        fileAdapter = new FileListAdapter(this, this, R.layout.file_browser_list_item, fileList);
        fileListView.setAdapter(fileAdapter);
        fileListView.setEmptyView(emptyView);
        selectAllItem = (CheckableActionItem) getTitleBar().obtainItem(CheckableActionItem.class);
        selectAllItem.setTitleText(getString(R.string.select_all));
        selectAllItem.setItemId(3009);
        setTitle(titleBarItem);
        newFolderItem = (ActionItem2) getTitleBar().obtainItem(ActionItem2.class);
        newFolderItem.setIcon(new IconClickListener(this, R.drawable.icon_create_new_folder));
        newFolderItem.setTitleRes(R.string.create_new_folder);
        inflater = LayoutInflater.from(this);
        categoryPage = (LinearLayout) findViewById(R.id.category_page);
        uploadButtons = (LinearLayout) findViewById(R.id.layout_upload_buttom);
        backupButtons = (LinearLayout) findViewById(R.id.layout_backup_buttom);
        downloadButtons = (LinearLayout) findViewById(R.id.layout_download_buttom);
        switch (actionType) {
            case ACTION_BACKUP:
                setTitle(R.string.title_backup);
                categoryPage.setVisibility(8);
                uploadButtons.setVisibility(8);
                backupButtons.setVisibility(0);
                downloadButtons.setVisibility(8);
                contentView.setVisibility(0);
                navigateTo(currentDir);
                return;
            case ACTION_DOWNLOAD:
                setTitle(R.string.title_download);
                categoryPage.setVisibility(8);
                uploadButtons.setVisibility(8);
                backupButtons.setVisibility(8);
                downloadButtons.setVisibility(0);
                contentView.setVisibility(0);
                defaultCheckBox = (CheckBox) findViewById(R.id.checkbox_default);
                addMenuItem(newFolderItem, R.id.localfilebrowser_newfile);
                navigateTo(currentDir);
                return;
            case ACTION_UPLOAD:
                setTitle(R.string.title_upload);
                categoryPage.setVisibility(View.VISIBLE);
                uploadButtons.setVisibility(8);
                backupButtons.setVisibility(8);
                downloadButtons.setVisibility(8);
                uploadToText = (TextView) findViewById(R.id.upload_to);
                uploadButton = (Button) findViewById(R.id.execute_upload);
                uploadButton.setEnabled(false);
                uploadToText.setText(SpecialFolders.getDisplayPath(uploadPath));
                uploadButton.setText(getString(R.string.upload) + "(" + selectedFiles.size() + ")");
                return;
            default:
                return;
        }
    }

    /**
     * The upload button and target text are bound only in upload mode, because initViews looks
     * them up only in that mode; in other modes they stay null.
     */
    private void bindListeners() {
        if (actionType.equals(ActionType.ACTION_UPLOAD)) {
            uploadButton.setOnClickListener(new SelectionConfirmListener(this));
            uploadToText.setOnClickListener(new UploadStartListener(this));
        }
        fileListView.setOnItemClickListener(new FolderItemClickListener(this));
    }

    /**
     * Order matters: an empty action ends the screen before valueOf can run, and fileList and
     * uploadPath must exist before initViews. uploadPath falls back to "/" when the extra is
     * missing. The root picker is wired last, and populateSdcards relies on the inflater that
     * initViews set. Backup then shows the root title bar if there are at least two roots.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TextUtils.isEmpty(getIntent().getAction())) {
            finish();
            return;
        }
        Intent intent = getIntent();
        Bundle arguments = intent.getExtras();
        if (arguments != null && arguments.containsKey("default_path")) {
            File pathFile = new File(arguments.getString("default_path"));
            if (pathFile.isDirectory()) {
                currentDir = pathFile;
            }
        }
        actionType = ActionType.valueOf(intent.getAction());
        fileList = new ArrayList<>();
        if (actionType.equals(ActionType.ACTION_UPLOAD)) {
            uploadPath = intent.getStringExtra("upload_path");
            if (uploadPath == null) {
                uploadPath = "/";
            }
        }
        browserHelper = new FileCategoryResolver(this);
        initViews();
        bindListeners();
        handleSelectType();
        sdcardLayout = (LinearLayout) findViewById(R.id.layout_select_sdcard);
        sdcardTitleBar = (RelativeLayout) findViewById(R.id.title_select_sdcard);
        sdcardTitleBar.setOnClickListener(this);
        sdcardListContainer = (LinearLayout) sdcardLayout.findViewById(R.id.sdcard_list);
        sdcardScrollView = (ScrollView) sdcardLayout.findViewById(R.id.layout_sdcard_list);
        sdcardScrollView.setOnTouchListener(new FileListTouchListener(this));
        arrowImage = (ImageView) findViewById(R.id.arrow);
        hideSdcardList();
        sdcardTitle = (TextView) findViewById(R.id.sdcard_title);
        externalRoot = Environment.getExternalStorageDirectory();
        sdcardTitle.setText(externalRoot.getName());
        populateSdcards();
        if (actionType.equals(ActionType.ACTION_BACKUP)) {
            updateSdcardTitleVisibility(true);
        }
    }

    /**
     * Action 1000 is the id passed to performOperation in onActivityResult; args[0] holds the
     * selected paths as a String[].
     */
    @Override
    protected void handleAction(int actionId, ServiceHolder serviceHolder, Object[] args) {
        switch (actionId) {
            case 1000:
                uploadFiles(serviceHolder, (String[]) args[0]);
                break;
            default:
                break;
        }
    }

    /**
     * -1 is Activity.RESULT_OK. For request 1000 the returned "path_move_to" becomes the upload
     * target. With nothing selected the screen only shows the new target. With files selected it
     * starts the upload to that target and closes at once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == -1) {
            switch (requestCode) {
                case 1000:
                    if (data != null) {
                        uploadPath = data.getStringExtra("path_move_to");
                        if (getSelectedFiles().size() == 0) {
                            uploadToText.setText(SpecialFolders.getDisplayPath(uploadPath));
                        } else {
                            performOperation(1000, new Object[]{getSelectedPaths()});
                            finish();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The thumbnail loader's thread holds this screen; it ends with it.
        if (fileAdapter != null) {
            fileAdapter.thumbnailLoader.stop();
        }
    }

    /**
     * 0 is View.VISIBLE, and an open root list is closed first. In other modes the selection is
     * dropped and the view moves up one folder until it reaches the sdcard root. At the root,
     * upload mode goes back from the file list to the category page unless select mode is on; the
     * category page itself, and the other modes, finish. Backup keeps its selection while moving
     * up and finishes at the root.
     */
    @Override
    public void onBackPressed() {
        if (sdcardScrollView.getVisibility() == 0) {
            hideSdcardList();
        } else if (!actionType.equals(ActionType.ACTION_BACKUP)) {
            clearSelection();
            if (currentDir != null && !currentDir.isFile() && !currentDir.equals(new File(StorageUtils.getSdcardPath()))) {
                navigateTo(currentDir.getParentFile());
                updateTitleAndButtons();
            } else if (!actionType.equals(ActionType.ACTION_UPLOAD) ||
                    (categoryPage.getVisibility() != 8 && categoryPage.getVisibility() != 4)) {
                finish();
            } else if (this.isSelectMode) {
                finish();
            } else {
                switchMode(true, false);
            }
        } else if (currentDir == null || currentDir.isFile() || currentDir.equals(new File(StorageUtils.getSdcardPath()))) {
            finish();
        } else {
            navigateTo(currentDir.getParentFile());
            updateTitleAndButtons();
        }
    }

    /**
     * Dialog 1 asks for a new folder name; the confirm listener gets the inflated view so it can
     * read the typed name.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 1:
                LayoutInflater dialogInflater = (LayoutInflater) getSystemService("layout_inflater");
                View folderView = dialogInflater.inflate(R.layout.create_new_folder_layout, null);
                Dialog createNewFolderDialog = new DialogBuilder(this)
                        .setTitle(R.string.create_new_folder)
                        .setView(folderView)
                        .setPositiveButton(R.string.confirm, new LocalNewFolderListener(this, folderView))
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                return createNewFolderDialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Runs each time the dialog is shown: the field is reset to the default name with all of it
     * selected, so typing replaces it.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog createdDialog) {
        switch (dialogId) {
            case 1:
                EditText folderNameEdit = (EditText) createdDialog.findViewById(R.id.new_folder_name);
                folderNameEdit.setText(R.string.create_new_folder);
                folderNameEdit.setSelection(0, folderNameEdit.getEditableText().length());
                break;
            default:
                super.onPrepareDialog(dialogId, createdDialog);
                break;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.local_file_browser_content_view;
    }

    @Override
    public TitleBarStyle getTitleBarStyle() {
        return TitleBarStyle.Back;
    }

    /**
     * Always returns true, which marks every item as handled. 3003 and 3005 act as back. 3009
     * toggles by comparing its label with the cancel string: the first press selects all of
     * fileList and relabels the item as cancel, and the next press clears the selection.
     * notifyDataSetChanged then redraws the check marks.
     */
    @Override
    public boolean onActionItemClick(ActionItem item, int position) {
        switch (item.getItemId()) {
            case 3003:
            case 3005:
                onBackPressed();
                break;
            case 3009:
                if (!item.getTitle().equals(getString(R.string.cancel))) {
                    selectAll(fileList);
                    selectAllItem.setTitleRes(R.string.cancel);
                } else {
                    clearSelection();
                    selectAllItem.setTitleRes(R.string.select_all);
                }
                fileAdapter.notifyDataSetChanged();
                break;
            case R.id.localfilebrowser_newfile:
                showDialog(1);
                break;
        }
        return true;
    }

    /**
     * Only the negative button does something here, acting as back; every button is reported as
     * handled.
     */
    @Override
    public boolean onButtonClick(int buttonType) {
        switch (buttonType) {
            case DialogInterface.BUTTON_NEGATIVE:
                onBackPressed();
                break;
        }
        return true;
    }

    /**
     * If the sdcard becomes unavailable, any click other than the select-cancel button shows a
     * message and closes the screen. Category buttons record currentCategory before loading.
     * Select-confirm returns currentDir as "selected_path" together with the checkbox state, which
     * is found only in download mode. Backup-confirm with nothing selected shows a message and
     * stays open.
     */
    @Override
    public void onClick(View v) {
        boolean isBelow4_0 = true;
        int id = v.getId();
        if (StorageUtils.isSdcardAvailable()) {
            if (externalRoot == null) {
                externalRoot = Environment.getExternalStorageDirectory();
            }
            switch (id) {
                case R.id.cancel_upload:
                    onBackPressed();
                    return;
                case R.id.category_apk:
                    currentCategory = FileCategory.Apk;
                    loadCategory(FileCategory.Apk, Build.VERSION.SDK_INT > 13 ? false : isBelow4_0);
                    return;
                case R.id.category_all:
                    if (StorageUtils.isSdcardAvailable()) {
                        this.currentCategory = FileCategory.All;
                        navigateTo(externalRoot);
                        switchMode(false, true);
                        return;
                    }
                    showSdcardInvalid();
                    return;
                case R.id.category_document:
                    currentCategory = FileCategory.Doc;
                    loadCategory(FileCategory.Doc, true);
                    return;
                case R.id.category_music:
                    currentCategory = FileCategory.Music;
                    loadCategory(FileCategory.Music, false);
                    return;
                case R.id.category_picture:
                    currentCategory = FileCategory.Picture;
                    loadCategory(FileCategory.Picture, false);
                    return;
                case R.id.category_video:
                    currentCategory = FileCategory.Video;
                    loadCategory(FileCategory.Video, false);
                    return;
                case R.id.title_select_sdcard:
                    if (sdcardScrollView.getVisibility() == 0) {
                        hideSdcardList();
                        return;
                    } else {
                        showSdcardList();
                        return;
                    }
                case R.id.button_select_cancel:
                    finish();
                    return;
                case R.id.button_select_confirm:
                    Intent intent = new Intent();
                    intent.putExtra("selected_path", currentDir.getPath());
                    intent.putExtra("set_default", defaultCheckBox.isChecked());
                    setResult(-1, intent);
                    finish();
                    return;
                case R.id.button_backup_confirm:
                    if (getSelectedFiles().size() == 0) {
                        showMessage(getString(R.string.backup_folder_no_selected));
                        return;
                    }
                    Intent resultIntent = new Intent();
                    String[] selectedPaths = getSelectedPaths();
                    if (selectedPaths == null || selectedPaths.length <= 0) {
                        setResult(0, resultIntent);
                    } else {
                        resultIntent.putExtra("backup_dir_paths", selectedPaths);
                        setResult(-1, resultIntent);
                    }
                    finish();
                    return;
                case R.id.button_backup_cancel:
                    finish();
                    return;
                default:
                    return;
            }
        } else if (id != R.id.button_select_cancel) {
            showSdcardInvalid();
            finish();
        } else {
            finish();
        }
    }

    /**
     * The arrow points down while the list is closed and up while it is open.
     */
    public void hideSdcardList() {
        sdcardScrollView.setVisibility(8);
        arrowImage.setImageResource(R.drawable.arrow_down);
    }

    /**
     * Rebuilds the rows before showing them, so roots added or removed since the last time are
     * included.
     */
    public void showSdcardList() {
        populateSdcards();
        sdcardScrollView.setVisibility(0);
        arrowImage.setImageResource(R.drawable.arrow_up);
    }

    /** A category finished loading: the list, title and buttons show it. */
    void refreshList() {
        // Sorts with the same comparator as navigateTo once loading ends, then redraws the title
        // and buttons for the current selection.
        dismissLoading();
        Collections.sort(fileList, sortComparator);
        updateTitleAndButtons();
    }

    /**
     * Shows the bar only when asked and when there are at least two roots. The null check covers
     * calls made before onCreate has looked the bar up.
     */
    public void updateSdcardTitleVisibility(boolean isVisible) {
        if (sdcardTitleBar != null) {
            if (!isVisible || sdcardRoots == null || sdcardRoots.length <= 1) {
                sdcardTitleBar.setVisibility(8);
            } else {
                sdcardTitleBar.setVisibility(0);
            }
        }
    }
}
