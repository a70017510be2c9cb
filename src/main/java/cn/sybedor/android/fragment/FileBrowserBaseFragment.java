/*
 * Provides the shared base for screens that browse a file list, shown in a ListView or a GridView
 * that subclasses supply, loaded through a Loader as a FileListCursor. A list of selected paths
 * drives every file action: the popup menu and long click reset it, and single-file actions read
 * its first entry. Actions go through FileOperationHelper or TaskExecutor runnables, and their
 * results come back as Messages to the handle... methods. While a batch is running ('operating'),
 * those methods pass control on to uiHandler with a message code; otherwise they close the waiting
 * dialog. Transfer broadcasts update a 0..100 progress dialog for the first selected file.
 */
package cn.sybedor.android.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.sybedor.android.SybedorApplication;
import cn.sybedor.android.document.ViewDocumentActivity;
import cn.sybedor.android.filebrowser.FileIcons;
import cn.sybedor.android.filebrowser.FileListCursor;
import cn.sybedor.android.filebrowser.FileOperationHelper;
import cn.sybedor.android.filebrowser.SelectionHolder;
import cn.sybedor.android.filebrowser.SelectionMode;
import cn.sybedor.android.filebrowser.SpecialFolders;
import cn.sybedor.android.filebrowser.activity.FileBrowserDialogActivity;
import cn.sybedor.android.filebrowser.adapter.GridFileAdapter;
import cn.sybedor.android.filebrowser.adapter.ListFileAdapter;
import cn.sybedor.android.logging.Logger;
import cn.sybedor.android.provider.FileProvider;
import cn.sybedor.android.provider.KssFile;
import cn.sybedor.android.provider.KssFolder;
import cn.sybedor.android.provider.KssProvider;
import cn.sybedor.android.provider.TransItem;
import cn.sybedor.android.sdk.error.ErrorMessages;
import cn.sybedor.android.service.impl.KscTransportService;
import cn.sybedor.android.utils.NetworkUtils;
import cn.sybedor.android.utils.PrefsUtils;
import cn.sybedor.android.utils.StorageUtils;
import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.service.TaskExecutor;
import cn.sybedor.widget.ActionMenuPopup;
import cn.sybedor.widget.CustomDialog;
import cn.sybedor.widget.DialogBuilder;
import cn.sybedor.widget.OnPopupItemClickListener;
import cn.sybedor.widget.OperationProgressDialog;
import cn.sybedor.widget.PopupMenuItem;
import cn.norvavio.livespace.R;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.util.LangUtils;

/**
 * Abstract, so subclasses must build the adapters, reload data, and implement onItemClick, which
 * is declared through OnItemClickListener but not implemented here.
 */
public abstract class FileBrowserBaseFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, OperationCallback, SelectionCallback, MenuCallback {
    /**
     * The list and grid views and their adapters may each be absent; notifyAdapters and
     * onScrollStateChanged null-check each adapter separately.
     */
    protected ListView listView;
    protected ListFileAdapter listAdapter;
    protected GridView gridView;
    protected GridFileAdapter gridAdapter;
    /**
     * Built in onCreate around dataHandler, so results of its move and copy calls arrive on that
     * handler.
     */
    protected FileOperationHelper fileOperator;
    /**
     * True during a batch. Result handlers then send a follow-up code to uiHandler instead of
     * closing the waiting dialog. showFileMenu and a cancelled folder picker set it back to false.
     */
    protected boolean operating;
    /**
     * Starts at "/". onFileChanged compares it with the parent of a changed path, so a file
     * directly under the root matches by default.
     */
    String currentDir = "/";
    /**
     * Target folder returned by the picker under "path_move_to" and used for both move and copy.
     */
    protected String movePath;
    protected Handler dataHandler = new OperationResultHandler(this);
    protected Handler uiHandler = new UiHandler(this);
    /**
     * Batch progress dialog, kept separate from progressDialog. Its maximum is the selection size
     * at the moment it is shown.
     */
    OperationProgressDialog operationDialog;
    ActionMenuPopup actionMenu;
    int selectedCount;
    /**
     * Result bundle of the last failed copy (type 5) or upload (type 8). Dialogs 11 and 13 read
     * "extra_operation_file_path" from it, so it must be set before either dialog is shown.
     */
    Bundle operationData;
    /**
     * Set on every prepareDialog call, so it holds the dialog most recently prepared and its id.
     */
    Dialog currentDialog;
    int dialogId;
    /**
     * Reset to false each time the operation dialog opens. While it is true, a failed delete shows
     * no toast.
     */
    boolean deleteAborted;
    String prefsName;
    /** Whether the file whose menu is open is on the phone already. */
    volatile boolean localCopyReady;
    Handler mainHandler = new FlingRunnable(this);
    /**
     * Single-file progress dialog with a range of 0..100, filled by updateTransProgress
     * percentages.
     */
    OperationProgressDialog progressDialog;
    /**
     * Starts at 1, and showFileMenu and a finished download put it back to 1. Transfer progress is
     * shown only while it is 0, 2 or 3, and the value 3 adds a toast after a download.
     */
    int pendingAction = 1;
    /**
     * Raw list of String paths. addSelectedPath keeps entries unique, and entry 0 is the file used
     * by single-file actions and dialogs.
     */
    ArrayList selectedPaths = new ArrayList();
    SelectionMode browseMode = SelectionMode.NORMAL;
    /**
     * One listener serves the positive button of most dialogs built in createDialog.
     */
    private DialogInterface.OnClickListener confirmListener = new DialogConfirmListener(this);
    private View.OnClickListener shareClickListener = new TransferReceiver(this);
    private OnPopupItemClickListener popupItemListener = new PopupItemListener(this);
    /**
     * Copy of the file's "type" taken when its menu opens. The rename dialog selects the whole
     * name when it is 0, and only the part before the extension otherwise.
     */
    int nameSelectMode;
    private final BroadcastReceiver transReceiver = new TransReceiver(this);
    private final BroadcastReceiver syncReceiver = new ContentCallback(this);

    /**
     * Closes any earlier batch dialog before showing a new one, so only one is ever open. With 3
     * paths selected, the maximum is 3 and the total text is formatted with (0, 3). deleteAborted
     * is cleared here, so each batch starts counting failures afresh.
     */
    void showOperationDialog(int operationId, int totalId) {
        this.selectedCount = getSelectedPaths().size();
        dismissOperationDialog();
        this.operationDialog = new OperationProgressDialog(getActivity(), getString(operationId), getString(totalId, new Object[]{
                Integer.valueOf(0), Integer.valueOf(this.selectedCount)}));
        this.operationDialog.setMax(this.selectedCount);
        this.deleteAborted = false;
        this.operationDialog.setCancelEnabled(true);
        this.operationDialog.setCancelCallback(new OperationCancelListener(this));
        this.operationDialog.display();
    }

    /**
     * Runs a GalleryAdapter built from this fragment, the path and the type on TaskExecutor, off
     * the calling thread.
     */
    void startDownloadTask(int operationType, String path) {
        TaskExecutor.execute(new GalleryAdapter(this, path, operationType));
    }

    /**
     * When arg1 is 0, a pendingAction of 3 adds the share toast, and then pendingAction goes back
     * to 1. When arg1 is 1, an opening dialog is shown, titled with the first selected file's name
     * and bound to the task id in "extra_call_back_task_id". Any other arg1 value is ignored.
     */
    void handleDownloadMessage(Message result) {
        switch (result.arg1) {
            case 0:
                if (this.pendingAction == 3) {
                    showToast(getString(R.string.share_to_other_after_downloaded));
                }
                setOperationType(1);
                break;
            case 1:
                showOpeningDialog(FileUtils.getFileName(getFirstSelectedPath()), result.getData().getInt(
                        "extra_call_back_task_id"));
                break;
        }
    }

    /**
     * Only three branches exist. A running transfer updates progress, a success goes to
     * onFileChanged, and any other state closes the progress dialog, but only when the transfer is
     * for the first selected path.
     */
    void handleTransItem(TransItem result) {
        String remote = result.getRemote();
        String path = getFirstSelectedPath();

        switch (result.getState()) {
            case TransItem.STATE_RUNNING:
                updateTransProgress(remote, path, result.getCurSize(),
                        result.getTotalSize());
                break;
            case TransItem.STATE_SUCCESS:
                onFileChanged(remote, path);
                break;
            default:
                if (LangUtils.equals(path, remote)) {
                    dismissProgressDialog();
                }
                break;
        }

    }

    /**
     * Reports progress only for the selected file, only in actions 0, 2 or 3, and only when the
     * total is non-zero, which avoids division by zero. The math is done in float, so large byte
     * counts do not overflow int. Example: cur 512 and total 2048 give 0.25, then 25.0, then 25.
     */
    void updateTransProgress(String remote, String path, long cur, long total) {
        if ((LangUtils.equals(path, remote))
                && ((pendingAction == 2) || (pendingAction == 3) || (pendingAction == 0))
                && (total != 0)) {
            updateProgressDialog((int) (1.0F * cur / total * 100.0F));
        }
    }

    /**
     * Nulls the field after closing it, so repeated calls do nothing and the next show starts from
     * a fresh dialog.
     */
    void dismissProgressDialog() {
        if (this.progressDialog != null) {
            this.progressDialog.close();
            this.progressDialog = null;
        }
    }

    void dismissOperationDialog() {
        if (this.operationDialog != null) {
            this.operationDialog.close();
            this.operationDialog = null;
        }
    }

    /**
     * Checks storage before queuing an OpenRunnable; when storage is not ready, nothing is run.
     */
    void startOpenTask(int operationType, String path) {
        if (!StorageUtils.isStorageReady()) {
            showStorageNotReady();
        } else {
            TaskExecutor.execute(new OpenRunnable(this, path, operationType));
        }
    }

    /**
     * On failure (arg1 0), the bundle is kept and tagged with type 5 so later dialogs know it came
     * from a copy. The listed codes open dialog 11 and return at once. Other codes are turned into
     * a localized message by ErrorMessages and shown as a toast.
     */
    void handleCopyResult(Message result) {
        switch (result.arg1) {
            case 0:
                operationData = result.getData();
                operationData.putInt("extra_operation_type", 5);
                int code = result.getData().getInt("extra_operation_result");
                switch (code) {
                    // the target already exists: ask how to continue
                    case 240301:
                    case 220207:
                    case 220001:
                        showDialog(11);
                        return;
                    default:
                        String errMsg = ErrorMessages.getMessage(getResources(), code);
                        showToast(errMsg);
                }
        }
        // Reached by every path except the early return for dialog 11. That return leaves the
        // batch waiting on the user's choice in that dialog.
        if (operating)
            uiHandler.sendEmptyMessage(302);
        else
            dismissWaitingDialog();
    }

    /**
     * Replaces any earlier progress dialog. A maximum of 100 matches the percentages from
     * updateTransProgress, and the cancel listener gets the task id so it can act on that task.
     */
    void showOpeningDialog(String title, int taskId) {
        dismissProgressDialog();
        this.progressDialog = new OperationProgressDialog(getActivity(), title,
                getString(R.string.opening));
        this.progressDialog.setMax(100);
        this.progressDialog.setCancelEnabled(true);
        this.progressDialog.setCancelCallback(new OpeningDialogListener(this, taskId));
        this.progressDialog.display();
    }

    /**
     * Acts only on a non-empty path whose parent equals currentDir. For example, "/docs/a.txt"
     * matches only when currentDir is "/docs". If the changed file is also the first selected one,
     * a download task starts with the current pendingAction and the progress dialog closes.
     */
    void onFileChanged(String changedPath, String path) {
        if (!TextUtils.isEmpty(changedPath)) {
            String changedDir = new File(changedPath).getParent();
            if (LangUtils.equals(this.currentDir, changedDir)) {
                notifyAdapters();
                if (LangUtils.equals(path, changedPath)) {
                    startDownloadTask(this.pendingAction, path);
                    dismissProgressDialog();
                }
            }
        }
    }

    String getMimeType(File file) {
        String type = "*/*";
        String extension = StorageUtils.getExtension(file.getName());
        if ((!TextUtils.isEmpty(extension))) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
            if (TextUtils.isEmpty(type)) {
                type = "*/*";
            }
        }
        return type;
    }

    /**
     * A success flagged with "extra_file_exist" shows the 'folder exists' toast rather than the
     * success toast. The waiting dialog closes in every case.
     */
    void handleNewFolderResult(Message result) {
        switch (result.arg1) {
            case 0:
                showToast(getString(R.string.new_folder_failed));
                break;
            case 1:
                if (result.getData().getBoolean("extra_file_exist")) {
                    showToast(getString(R.string.folder_exist));
                } else {
                    showToast(getString(R.string.new_folder_success));
                }
                break;
        }

        dismissWaitingDialog();
    }

    /**
     * Failure with delete tag 1001 or 1002 opens the retry/ignore dialog 14 and returns, leaving
     * the waiting dialog open. Any other failure shows a toast, unless the batch was aborted.
     * Success with tag 1001 sends 310 and with 1002 sends 311, both returning early. Every other
     * case reaches the batch check below and sends 305, or closes the waiting dialog.
     */
    void handleDeleteResult(Message result) {
        int delTag = result.getData().getInt("extra_delete_tag");
        switch (result.arg1) {
            case 0:
                if ((delTag == 1002) || (delTag == 1001)) {
                    this.showDialog(14);
                    return;
                } else if (!this.deleteAborted) {
                    showToast(getString(R.string.delete_failed));
                } else {
                    break;
                }
                break;
            case 1:
                switch (delTag) {
                    case 1001:
                        uiHandler.sendEmptyMessage(310);
                        return;
                    case 1002:
                        uiHandler.sendEmptyMessage(311);
                        return;
                }
                break;
        }
        if (operating)
            uiHandler.sendEmptyMessage(305);
        else
            dismissWaitingDialog();
    }

    /**
     * Mirrors handleCopyResult, but tags the bundle with type 8 and sends 308 to uiHandler when a
     * batch is running.
     */
    void handleUploadResult(Message result) {
        switch (result.arg1) {
            case 0:
                operationData = result.getData();
                operationData.putInt("extra_operation_type", 8);
                int code = result.getData().getInt("extra_operation_result");
                switch (code) {
                    // the target already exists: ask how to continue
                    case 240301:
                    case 220207:
                    case 220001:
                        showDialog(11);
                        return;
                    default:
                        showToast(ErrorMessages.getMessage(getResources(), code));
                        break;
                }
                break;

        }
        if (operating)
            uiHandler.sendEmptyMessage(308);
        else
            dismissWaitingDialog();
    }

    /**
     * Shows a toast for failure or success and always closes the waiting dialog.
     */
    void handleRenameResult(Message result) {
        switch (result.arg1) {
            case 0:
                showToast(getString(R.string.rename_failed));
                break;
            case 1:
                showToast(getString(R.string.rename_succeed));
                break;
        }

        dismissWaitingDialog();
    }

    /**
     * Checks storage first, then opens the in-app viewer with the path and the file name taken
     * from it.
     */
    private void openDocument(String path) {
        if (!StorageUtils.isStorageReady()) {
            showStorageNotReady();
        } else {
            String fileName = FileUtils.getFileName(path);
            viewDocument(path, fileName);
        }
    }

    /**
     * An empty short link counts as a failure. Otherwise a SEND chooser is opened with the
     * formatted message and the link joined with no separator. The waiting dialog closes in every
     * case.
     */
    void handleShareLinkResult(Message result) {
        switch (result.arg1) {
            case 0:
                showToast(getString(R.string.download_link_failed));
                break;
            case 1:
                String shortUrl = result.getData().getString("extra_operation_result");
                if (TextUtils.isEmpty(shortUrl)) {
                    showToast(getString(R.string.download_link_failed));
                } else {
                    String result2 = getString(R.string.download_link_completed,
                            new Object[]{FileUtils.getFileName(getFirstSelectedPath())});
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/*");
                    intent.putExtra("android.intent.extra.TEXT", result2 + shortUrl);
                    startActivity(Intent.createChooser(intent, getString(R.string.choose_send_type)));
                }
                break;
        }
        dismissWaitingDialog();
    }

    /**
     * A result code of -1 means the item is shared by a parent folder, and a different toast is
     * shown. The waiting dialog is not touched here.
     */
    void handleShareResult(Message result) {
        switch (result.arg1) {
            case 0:
                showToast(getString(R.string.share_file_failed));
                break;
            case 1:
                int restCode = result.getData().getInt("extra_operation_result");
                if (restCode == -1) {
                    showToast(getString(R.string.shared_by_parent));
                } else {
                    showToast(getString(R.string.share_succeed));
                }
                break;
        }

    }

    /**
     * Builds the dialog with id 9. Its three buttons (download, view, upload) each have their own
     * listener object bound to this fragment.
     */
    private Dialog createChangedFileDialog() {
        return new DialogBuilder(getActivity()).setTitle(R.string.open_changed_file_title)
                .setMessage(getString(R.string.open_changed_file_message))
                .setPositiveButton(R.string.download, new ConfirmListener(this))
                .setNegativeButton(R.string.view, new HideBarsRunnable(this))
                .setNeutralButton(getString(R.string.upload), new ResultHandler(this)).create();
    }

    /**
     * Called by subclasses to create listAdapter.
     */
    protected abstract void onInitListAdapter();

    /**
     * Called by subclasses to create gridAdapter.
     */
    protected abstract void onInitGridAdapter();

    /**
     * Subclasses reload the current folder's data here.
     */
    protected abstract void onRefreshData();

    /**
     * Sets the mode before notifying, so listeners see MULTISELECT when onSelectionChanged runs.
     */
    @Override
    public void enterMultiSelect() {
        super.enterMultiSelect();
        setBrowseMode(SelectionMode.MULTISELECT);
        onSelectionChanged();
    }

    @Override
    public FileBrowserCallback getCallback() {
        return this;
    }

    /**
     * args must not be null and must carry "load_data_uri". Selection and order may be missing and
     * are then passed as null, along with a null projection and null selection arguments.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = (Uri) args.getParcelable("load_data_uri");
        String selection = args.getString("load_data_selection");
        String order = args.getString("load_data_order");
        return new FileListCursor(getActivity(), uri, null, selection, null, order);
    }

    /**
     * -1 is Activity.RESULT_OK. The request codes match showFileDialogActivity: 1001 is move and
     * 1000 is copy. During a batch, only a message (309 or 303) is sent. Otherwise the first
     * selected path is moved or copied into movePath under its own name. Note the argument order:
     * move takes (target, source) and copy takes (source, target).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((resultCode != -1) || (data == null)) {
            // the picker was left without a folder: no batch runs
            this.operating = false;
            return;
        }
        this.movePath = data.getStringExtra("path_move_to");
        switch (requestCode) {
            case 1001:
                if (this.operating) {
                    this.uiHandler.sendEmptyMessage(309);
                } else {
                    showWaitingDialog(R.string.operation_moving);
                    String path = getFirstSelectedPath();
                    this.fileOperator.move(this.movePath, path,
                            FileUtils.getFileName(path), true);
                }
                break;
            case 1000:
                if (this.operating) {
                    this.uiHandler.sendEmptyMessage(303);
                } else {
                    showWaitingDialog(R.string.operation_copying);
                    String path = getFirstSelectedPath();
                    this.fileOperator.copy(path, this.movePath,
                            FileUtils.getFileName(path), true);
                }
                break;
        }

    }

    /**
     * Runs each time a dialog is shown, so contents that depend on the current selection or on
     * operationData are refilled here rather than in createDialog.
     */
    @Override
    protected void prepareDialog(int id, Dialog dialog) {
        this.currentDialog = dialog;
        this.dialogId = id;
        switch (id) {
            case 1:
                EditText newFileName = (EditText) dialog.findViewById(R.id.new_folder_name);
                String basePath = new File(getCurrentDir(),
                        getString(R.string.create_new_folder)).getAbsolutePath();
                // Appends "(n)" until the name is not indexed. For example, if the base name and
                // base(1) both exist, the suggestion becomes base(2).
                String uniquePath = basePath;
                int num = 1;
                while (FileOperationHelper.isFileIndexed(getActivity(), uniquePath)) {
                    uniquePath = basePath + "(" + num + ")";
                    num++;
                }
                String name = FileUtils.getFileName(uniquePath);

                newFileName.setText(name);
                newFileName.setSelection(0, newFileName.getEditableText().length());
                newFileName.addTextChangedListener(new NameTextWatcher(this, newFileName));

                // Removing any pending 312 before posting a new one with a 200 ms delay means only
                // one 312 fires per show. The same pattern repeats in the cases below.
                this.uiHandler.removeMessages(312);
                Message m = this.uiHandler.obtainMessage(312);
                this.uiHandler.sendMessageDelayed(m, 200L);
                break;
            case 7:
                ((EditText) dialog.findViewById(R.id.new_folder_name)).setText("");
                this.uiHandler.removeMessages(312);
                Message m1 = this.uiHandler.obtainMessage(312);
                this.uiHandler.sendMessageDelayed(m1, 200L);
                break;
            // The count is recomputed here because the selection may have changed since the dialog
            // was built.
            case 3:
                ((CustomDialog) dialog).setMessage(getString(R.string.delete_multi_files_confirm_message,
                        new Object[]{Integer.valueOf(getSelectedPaths().size())}));
                break;
            case 6:
                String path = FileUtils.getFileName(getFirstSelectedPath());
                EditText editName = (EditText) dialog.findViewById(R.id.new_name);
                editName.setText(path);
                editName.requestFocusFromTouch();
                editName.addTextChangedListener(new NameTextWatcher(this, editName));

                if (path != null) {
                    // folders select the whole name, files only the part before the extension
                    if (this.nameSelectMode == 0) {
                        editName.setSelection(0, path.length());
                    } else {
                        int lastStop = path.lastIndexOf(".");
                        if (lastStop > 0) {
                            editName.setSelection(0, lastStop);
                        } else if (lastStop == 0) {
                            editName.setSelection(0);
                        } else {
                            editName.setSelection(0, path.length());
                        }
                    }

                    this.uiHandler.removeMessages(312);
                    Message m3 = this.uiHandler.obtainMessage(312);
                    this.uiHandler.sendMessageDelayed(m3, 200L);
                }
                break;
            case 8:
                String path1 = getFirstSelectedPath();
                ((CustomDialog) dialog).setMessage(getString(R.string.des_upload_confirm, new Object[]{
                        FileUtils.getFileName(path1)}));
                break;
            // The conflicting name comes from operationData, which handleCopyResult or
            // handleUploadResult set just before showing this dialog.
            case 11:
                String dstPath = this.operationData.getString("extra_operation_file_path");
                String fileName = FileUtils.getFileName(dstPath);
                ((CustomDialog) dialog).setMessage(getString(R.string.file_already_exist, new Object[]{fileName}));
                break;
            // The retry name starts with the whole conflicting name selected, unlike the rename
            // dialog, which keeps the extension out of the selection.
            case 13:
                String path2 = FileUtils.getFileName(this.operationData
                        .getString("extra_operation_file_path"));
                EditText editName2 = (EditText) dialog.findViewById(R.id.new_name);
                editName2.setText(path2);
                editName2.requestFocusFromTouch();
                editName2.addTextChangedListener(new NameTextWatcher(this, editName2));
                if (path2 != null) {
                    editName2.setSelection(0, path2.length());

                    this.uiHandler.removeMessages(312);
                    Message m2 = this.uiHandler.obtainMessage(312);
                    this.uiHandler.sendMessageDelayed(m2, 200L);
                }
                break;
            default:
                super.prepareDialog(id, dialog);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * A hook for subclasses; the base version only closes the waiting dialog that was opened for
     * the load.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        dismissWaitingDialog();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onCursorLoaded(loader, data);
    }

    /**
     * 0 and 8 are View.VISIBLE and View.GONE. The text is set even when the view is hidden.
     */
    public void setViewText(View empty, int resId, boolean show, int viewResId) {
        empty.setVisibility(show ? 0 : 8);
        TextView emptyTxt = (TextView) empty.findViewById(resId);
        emptyTxt.setText(viewResId);
    }

    /**
     * Does nothing for a null or hidden view or a null file, and shows a notice when there is no
     * network. view must be an ImageView. The selection becomes this file alone, with
     * pendingAction 1 and no batch. Download is always offered. Items outside the share root and
     * outside special folders also get share, copy, rename, cut and delete. The last argument of
     * each PopupMenuItem is the id that popupItemListener handles.
     */
    public void showFileMenu(View view, KssFile file) {
        if ((view == null) || (!view.isShown()) || (file == null))
            return;
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            showNetworkUnavailable();
        } else {
            int fileType = file.getInt("type");
            this.nameSelectMode = fileType;

            // The popup is created once and then reused, with its old items cleared, so entries do
            // not pile up across files.
            if (this.actionMenu == null)
                this.actionMenu = new ActionMenuPopup(getActivity());
            else {
                this.actionMenu.clearItems();
                this.actionMenu.dismiss();
            }
            ((ImageView) view).setBackgroundResource(R.drawable.icon_show_file_multi_operation_pressed);
            clearSelection();
            addSelectedPath(file.getPath());
            setOperationType(1);
            this.operating = false;

            this.actionMenu.addItem(new PopupMenuItem(getActivity(), R.drawable.icon_download, R.string.download, 2));
            // Only type 1 entries whose names FileIcons sees as documents can be opened in the
            // app. For example, a type 1 document under the share root gets only download and
            // open.
            if ((fileType == 1) && (FileIcons.isDocument(file.getString("name")))) {
                this.actionMenu.addItem(new PopupMenuItem(getActivity(), R.drawable.icon_sybedor_open,
                        R.string.open_by_sybedor, 4));
            }
            if (!file.getPath().startsWith(KssFolder.getShareRoot())) {
                if (fileType == 0) {
                    this.actionMenu.addItem(new PopupMenuItem(getActivity(),
                            R.drawable.icon_action_sybedor_share,
                            R.string.file_option_share, 6));
                }
                if (fileType == 1) {
                    // Type 1 files also start an OptionClickListener for this file on
                    // TaskExecutor, and get share id 7 where type 0 gets id 6.
                    TaskExecutor.execute(new OptionClickListener(this, file));

                    this.actionMenu.addItem(new PopupMenuItem(getActivity(),
                            R.drawable.icon_action_sybedor_share,
                            R.string.file_option_share, 7));
                }
                if (!SpecialFolders.isSpecialFolder(file.getPath())) {
                    this.actionMenu.addItem(new PopupMenuItem(getActivity(), R.drawable.icon_copy,
                            R.string.operation_copy, 0));
                    this.actionMenu.addItem(new PopupMenuItem(getActivity(), R.drawable.icon_rename,
                            R.string.rename, 5));
                    this.actionMenu.addItem(new PopupMenuItem(getActivity(), R.drawable.icon_move,
                            R.string.cut, 3));
                    this.actionMenu.addItem(new PopupMenuItem(getActivity(), R.drawable.icon_delete,
                            R.string.delete, 1));
                }
            }
            this.actionMenu.setItemClickListener(this.popupItemListener);
            this.actionMenu.showAt(view);
        }
    }

    @Override
    public void bindFile(View view, Object obj) {
        showFileMenu(view, (KssFile) obj);
    }

    public void setBrowseMode(SelectionMode mode) {
        this.browseMode = mode;
    }

    /**
     * Opens the file in another app through a VIEW intent with its MIME type. If no app can handle
     * it, the error is logged and a toast naming the file is shown.
     */
    protected void openFile(File file) {
        if (file == null) {
            return;
        }
        String type = getMimeType(file);

        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), type);
        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e("FileBrowserBasicActivity", "open file failed", e);
            showToast(getString(R.string.no_application_can_open_this_file, new Object[]{file.getName()}));
        }
    }

    /**
     * The viewer reads the path and the display name from the "PATH" and "FILE_NAME" extras.
     */
    protected void viewDocument(String path, String name) {
        Intent viewDocument = new Intent(getActivity(), ViewDocumentActivity.class);
        viewDocument.putExtra("PATH", path);
        viewDocument.putExtra("FILE_NAME", name);
        startActivity(viewDocument);
    }

    public String getCurrentDir() {
        return this.currentDir;
    }

    public SelectionMode getBrowseMode() {
        return this.browseMode;
    }

    public void dismissMenu() {
        if (actionMenu != null)
            actionMenu.dismiss();
    }

    /**
     * Always notifies, even when the list was already empty.
     */
    protected void clearSelection() {
        this.selectedPaths.clear();
        onSelectionChanged();
    }

    /**
     * The filter comes from the transport service. Each register call must be paired with the
     * matching unregister call.
     */
    protected void registerTransReceiver() {
        IntentFilter filter = KscTransportService.getTransBroadCastFilter(this.context);
        registerReceiver(transReceiver, filter);
    }

    protected void registerSyncReceiver() {
        IntentFilter filter = FileProvider.getSyncBroadcastFilter(this.context);
        registerReceiver(syncReceiver, filter);
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it directly bypasses
     * onSelectionChanged.
     */
    protected ArrayList getSelectedPaths() {
        return this.selectedPaths;
    }

    /**
     * Returns an empty string rather than null when nothing is selected.
     */
    public String getFirstSelectedPath() {
        return (getSelectedPaths().size() > 0) ? (String) getSelectedPaths().get(0) : "";
    }

    protected void notifyAdapters() {
        if (this.listAdapter != null) {
            this.listAdapter.notifyDataSetChanged();
        }
        if (this.gridAdapter != null)
            this.gridAdapter.notifyDataSetChanged();
    }

    protected void unregisterTransReceiver() {
        unregisterReceiver(transReceiver);
    }

    protected void unregisterSyncReceiver() {
        unregisterReceiver(syncReceiver);
    }

    protected String getPrefsName() {
        return this.prefsName;
    }

    /**
     * Reads preferences through the application instance under prefsName, so the result does not
     * depend on whether the fragment is attached.
     */
    public SharedPreferences getPrefs() {
        return PrefsUtils.getPreferences(SybedorApplication.getInstance(), getPrefsName());
    }

    /**
     * fileOperator must exist before any result can arrive, so it is created here. InitRunnable
     * runs on TaskExecutor.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.fileOperator = new FileOperationHelper(this.dataHandler, getActivity());

        TaskExecutor.execute(new InitRunnable(this));
    }

    /**
     * Sends the file as an EXTRA_STREAM through a chooser titled with its name. Any exception is
     * logged and turned into a toast.
     */
    protected void shareFile(File file) {
        String type = getMimeType(file);
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType(type);
        intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(file));
        try {
            getActivity().startActivity(Intent.createChooser(intent, file.getName()));
        } catch (Exception e) {
            Logger.e("FileBrowserBasicActivity", "send file failed", e);
            showToast(getString(R.string.share_file_failed, new Object[]{file.getName()}));
        }
    }

    /**
     * A linear search of the selection list.
     */
    @Override
    public boolean isSelected(String file) {
        return getSelectedPaths().contains(file);
    }

    /**
     * Builds a dialog for each id, and unknown ids go to the superclass. Most positive buttons
     * share confirmListener. Ids 11 and 13 read operationData, so it must be set before they are
     * shown.
     */
    @Override
    protected Dialog createDialog(int dialogId) {
        View view = null;
        Dialog dialog = null;
        DialogBuilder builder = new DialogBuilder(getActivity());
        LayoutInflater li = LayoutInflater.from(getActivity());
        switch (dialogId) {
            case 1:
                view = li.inflate(R.layout.create_new_folder_layout, null);
                dialog = builder.setTitle(R.string.create_new_folder).setView(view)
                        .setPositiveButton(R.string.confirm, this.confirmListener)
                        .setNegativeButton(R.string.cancel, null).create();
                break;
            case 4:
                dialog = builder.setTitle(R.string.delete)
                        .setMessage(getString(R.string.delete_confirm_message))
                        .setPositiveButton(R.string.text_ok, this.confirmListener)
                        .setNegativeButton(R.string.cancel, null).create();
                break;
            case 2:
                view = li.inflate(R.layout.singletextview, null);
                ((TextView) view.findViewById(R.id.comment))
                        .setText(getString(R.string.file_need_download_to_open));
                dialog = builder.setTitle(R.string.download_file_dlg_title).setView(view)
                        .setPositiveButton(R.string.download_and_open, this.confirmListener)
                        .setNegativeButton(R.string.cancel, null).create();
                break;
            // Formatted with the selection size at build time; prepareDialog refreshes the count
            // on later shows.
            case 3:
                dialog = builder.setTitle(R.string.delete_multi_files)
                        .setMessage(getString(R.string.delete_multi_files_confirm_message,
                                new Object[]{Integer.valueOf(getSelectedPaths().size())}))
                        .setPositiveButton(R.string.text_ok, this.confirmListener)
                        .setNegativeButton(R.string.cancel, null).create();
                break;
            case 9:
                dialog = createChangedFileDialog();
                break;
            case 6:
                view = li.inflate(R.layout.rename_layout, null);
                dialog = builder.setTitle(getString(R.string.rename)).setView(view)
                        .setPositiveButton(R.string.text_ok, this.confirmListener)
                        .setNegativeButton(R.string.cancel, null).create();
                break;
            case 8:
                dialog = builder.setTitle(getString(R.string.upload))
                        .setMessage(getString(R.string.des_upload_confirm,
                                new Object[]{FileUtils.getFileName(getFirstSelectedPath())}))
                        .setPositiveButton(R.string.text_ok, this.confirmListener)
                        .setNegativeButton(R.string.text_cancel, null).create();
                break;
            // Both share choices use shareClickListener, and the dialog has only a cancel button.
            case 10:
                view = li.inflate(R.layout.share_file_options, null);
                view.findViewById(R.id.file_share_link)
                        .setOnClickListener(this.shareClickListener);
                view.findViewById(R.id.file_share_to_others)
                        .setOnClickListener(this.shareClickListener);
                dialog = builder.setTitle(getString(R.string.file_option_share)).setView(view)
                        .setNegativeButton(R.string.text_cancel, null).create();
                break;
            case 5:
                dialog = builder.setTitle(R.string.file_already_exist_dlg_title)
                        .setMessage(R.string.file_already_exist_dlg_message)
                        .setPositiveButton(R.string.confirm, this.confirmListener)
                        .setNegativeButton(R.string.cancel, null).create();
                break;
            case 7:
                view = li.inflate(R.layout.create_new_folder_layout, null);
                ((TextView) view.findViewById(R.id.message))
                        .setText(R.string.input_friend_mail);
                dialog = builder.setTitle(R.string.shared_by_sybedor).setView(view)
                        .setPositiveButton(R.string.confirm, this.confirmListener)
                        .setNegativeButton(R.string.cancel, null).create();
                break;
            // The overwrite choice is the negative button and the rename-and-retry choice is the
            // positive one. Dismissing with back goes to PasteCancelListener.
            case 11:
                String path = this.operationData.getString("extra_operation_file_path");
                String dstName = FileUtils.getFileName(path);
                dialog = builder.setTitle(R.string.paste_retry_dlg_title)
                        .setMessage(getString(R.string.file_already_exist, new Object[]{dstName}))
                        .setNegativeButton(R.string.cover_current_file, new CoverFileListener(this))
                        .setPositiveButton(R.string.rename_retry_paste, new RenameRetryListener(this))
                        .create();
                dialog.setOnCancelListener(new PasteCancelListener(this));
                break;
            // Cancel is handled both by the button and by a back-press cancel, each with its own
            // listener.
            case 13:
                view = li.inflate(R.layout.rename_layout, null);
                dialog = builder.setTitle(getString(R.string.rename_retry_paste)).setView(view)
                        .setPositiveButton(R.string.text_ok, this.confirmListener)
                        .setNegativeButton(R.string.cancel, new RenameCancelListener(this)).create();
                dialog.setOnCancelListener(new RenameDismissListener(this));
                break;
            case 14:
                dialog = builder.setTitle(getString(R.string.operation_failed))
                        .setPositiveButton(R.string.retry, this.confirmListener)
                        .setNegativeButton(R.string.ignore, new IgnoreListener(this)).create();
                break;
            default:
                dialog = super.createDialog(dialogId);
        }
        return dialog;
    }

    /**
     * Ignores duplicates, and notifies only when the list actually changes.
     */
    protected void addSelectedPath(String path) {
        if (!this.selectedPaths.contains(path)) {
            this.selectedPaths.add(path);
            onSelectionChanged();
        }
    }

    /**
     * Notifies even when the path was not in the list.
     */
    protected void removeSelectedPath(String path) {
        this.selectedPaths.remove(path);
        onSelectionChanged();
    }

    protected void setCurrentDir(String path) {
        this.currentDir = path;
    }

    /**
     * Hands the selection to the picker through the SelectionHolder singleton, flagged true for
     * move and false for copy. The answer comes back in onActivityResult under the same request
     * code. For any other code, the picker opens with no action and no selection set.
     */
    public void showFileDialogActivity(int requestCode) {
        Intent intent = new Intent(getActivity(), FileBrowserDialogActivity.class);
        switch (requestCode) {
            case 1001:
                SelectionHolder.getInstance().setSelection(getSelectedPaths(), true);
                intent.setAction("move");
                break;
            case 1000:
                SelectionHolder.getInstance().setSelection(getSelectedPaths(), false);
                intent.setAction("copy");
                break;
        }
        startActivityForResult(intent, requestCode);
    }

    protected void setOperationType(int type) {
        this.pendingAction = type;
    }

    protected void updateProgressDialog(int value) {
        if (this.progressDialog != null)
            this.progressDialog.setProgress(value);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the file from the cursor row. Entries under the share root or in special folders are
     * skipped, but the click is still consumed by returning true. Otherwise the selection becomes
     * exactly this file before multi-select starts.
     */
    @Override
    public boolean onItemLongClick(AdapterView av, View v,
                                   int postion, long id) {
        KssFile file = new KssFile((Cursor) av.getItemAtPosition(postion));
        String filePath = file.getPath();
        if ((!filePath.startsWith(KssFolder.getShareRoot()))
                && (!SpecialFolders.isSpecialFolder(filePath))) {
            clearSelection();
            addSelectedPath(filePath);
            enterMultiSelect();
        }
        return true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    /**
     * 0 is SCROLL_STATE_IDLE, and 1 and 2 are touch scroll and fling. The provider is told
     * "status_idle" or "status_busy", and both adapters get the matching busy flag.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        String scrollStatus = scrollState == 0 ? "status_idle" : "status_busy";
        if (this.context != null) {
            KssProvider.callProvider(this.context.getContentResolver(), KssProvider.getContentUri(),
                    scrollStatus, null, null);
        }
        switch (scrollState) {
            case 0:
                if (this.listAdapter != null)
                    this.listAdapter.setBusy(false);
                if (this.gridAdapter != null)
                    this.gridAdapter.setBusy(false);
                break;
            case 1:
            case 2:
                if (this.listAdapter != null)
                    this.listAdapter.setBusy(true);
                if (this.gridAdapter != null)
                    this.gridAdapter.setBusy(true);
                break;
        }
    }

    /**
     * Returns the same field as getBrowseMode.
     */
    @Override
    public SelectionMode getSelectMode() {
        return browseMode;
    }

}
