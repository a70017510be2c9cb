/*
 * Shows the images of one folder in a swipeable gallery, opened at the image whose path arrives in
 * the "path" intent extra. A cursor loader queries that image's parent folder, and onLoadFinished
 * hands the cursor to the adapter and selects the opened image. Selecting an item updates
 * currentFile and the name and index labels. Button clicks call performOperation with codes that
 * handleAction dispatches to download, delete, share-link and share-file work against remote
 * services. Service callbacks report back by sending numbered messages to resultHandler, and a
 * broadcast receiver forwards transfer updates to onTransItemChanged.
 */
package cn.sybedor.android.gallery;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.sybedor.android.BaseActivity;
import cn.sybedor.android.logging.Logger;
import cn.sybedor.android.provider.FileRequest;
import cn.sybedor.android.provider.FileType;
import cn.sybedor.android.provider.KssFile;
import cn.sybedor.android.provider.KssFolder;
import cn.sybedor.android.provider.NotifyMode;
import cn.sybedor.android.provider.TransItem;
import cn.sybedor.android.service.aidl.FileStoreInfo;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.ILocalFileService;
import cn.sybedor.android.service.aidl.Result;
import cn.sybedor.android.service.impl.KscTransportService;
import cn.sybedor.android.throttle.ThrottledCursorLoader;
import cn.sybedor.android.utils.NetworkUtils;
import cn.sybedor.android.utils.StorageUtils;
import cn.sybedor.service.ServiceHolder;
import cn.sybedor.widget.ActionItem;
import cn.sybedor.widget.DialogBuilder;
import cn.sybedor.widget.TitleBarStyle;
import cn.norvavio.livespace.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ImageViewActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,
        OnDataChangedListener {
    /**
     * The image passed in at launch. Its parent directory is the folder the loader lists and the
     * folder whose save path is used for downloads, and its path is matched against cursor rows to
     * find the start index.
     */
    private File imageFile;
    /**
     * File at the gallery's selected item, rebuilt in onItemSelected; every menu action works on
     * it, so it stays null until the first selection.
     */
    KssFile currentFile;
    private ViewGroup bottomBar;
    private ViewGroup topBar;

    private TextView nameView;
    private TextView indexView;
    private TextView infoView;

    GalleryAdapter adapter;
    boolean firstLoad = true;
    private String action = "ACTION_GALLERY_BROWSER";
    /**
     * Cursor index of the opened image, -1 until found; once it is 0 or more, later loads skip the
     * search in onLoadFinished.
     */
    private int position = -1;

    /**
     * Main-thread handler used only to schedule and cancel the auto-hide of the bars.
     */
    private Handler handler = new Handler();
    private View.OnClickListener optionClickListener = new OptionClickListener(
            this);
    /**
     * Receives the codes 0x1 to 0x5 sent from service callbacks, so their results are handled on
     * this handler's thread instead of the callback's thread.
     */
    Handler resultHandler = new ResultHandler(this);
    private final Runnable hideBarsRunnable = new HideBarsRunnable(this);

    private FlipGallery gallery;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver transferReceiver = new TransferReceiver(
            this);

    /**
     * A null or empty cursor clears both labels and shows the empty message; otherwise the info
     * view, which onCreateLoader set to the loading text, is hidden.
     */
    private void updateEmptyState(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            nameView.setText("");
            indexView.setText("");
            infoView.setText(R.string.gallery_empty);
            infoView.setVisibility(View.VISIBLE);
        } else {
            infoView.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the file operation service to delete the selected file's remote path; the callback
     * sends 0x1 on success and 0x2 when the result carries an error.
     */
    private void deleteFile(ServiceHolder holder) {
        try {
            showLoading(R.string.message_title_delete);
            String currentAccount = getAccount();
            String remotePath = currentFile.getPath();

            holder.getFileOperService().delete(currentAccount, remotePath,
                    new ICallback.Stub() {
                        @Override
                        public void done(Result result) {
                            if (result.getError() != null) {
                                resultHandler.sendEmptyMessage(0x2);
                            } else {
                                resultHandler.sendEmptyMessage(0x1);
                            }
                        }
                    });
        } catch (RemoteException e) {
            // A failed remote call reports the same failure code as an error result, so the
            // loading state started above is ended the same way.
            resultHandler.sendEmptyMessage(0x2);
        }
    }

    /**
     * id is the clicked view's id, forwarded from onClick through action 0x3e9.
     */
    private void handleMenuAction(ServiceHolder holder, int id) {
        switch (id) {
        case R.id.imageview_download:
            // Downloads need available storage; otherwise only the storage warning is shown.
            if (StorageUtils.isAvailable()) {
                ILocalFileService localService = holder.getLocalFileService();
                String currentAccount = getAccount();

                try {
                    String savePath = localService.getSavePath(currentAccount,
                            imageFile.getParent());

                    addDownloadTask(holder, currentFile.getPath(), savePath);
                } catch (RemoteException e) {
                    // no download task is added when the save path can't be resolved
                }
            } else {
                showSdcardInvalid();
            }
            break;
        case R.id.imageview_delete:
            // Opens the delete confirmation built in onCreateDialog, so deletion only starts after
            // the user confirms.
            showDialog(1);
            break;
        case R.id.file_share_link:
            shareLink2(holder);
            break;
        case R.id.file_share_to_others:
            // Sharing copies a local file into the share directory, so it also needs available
            // storage.
            if (StorageUtils.isAvailable())
                shareFile(holder);
            else
                showSdcardInvalid();
            break;
        }
    }

    /**
     * Hides the download button when the local store already has a file for this remote path, and
     * shows it otherwise; if the remote call fails, the button keeps its current visibility.
     */
    private void updateDownloadButton(ServiceHolder holder, KssFile file) {
        ILocalFileService localService = holder.getLocalFileService();

        try {
            String currentAccount = holder.getAccountService()
                    .getCurrentAccount();
            FileStoreInfo info = localService.getInfo(currentAccount,
                    file.getPath());

            if ((info != null) && (info.getFile() != null)) {
                findViewById(R.id.imageview_download).setVisibility(View.GONE);
            } else {
                findViewById(R.id.imageview_download)
                        .setVisibility(View.VISIBLE);
            }
        } catch (RemoteException e) {
            Logger.warn("ImageViewActivity", "doLoadLocal error", e);
        }
    }

    /**
     * Reacts only to state 0xfa3 and only for the item whose sha1 equals the selected file's.
     */
    void onTransItemChanged(TransItem item) {
        String sha1 = item.getSha1();
        int state = item.getState();
        switch (state) {
        case 0xfa3:
            if ((currentFile != null)
                    && (currentFile.getString("sha1").equals(sha1))) {
                // Removing the pending 0x5 before sending it again collapses a burst of updates
                // into one queued message.
                resultHandler.removeMessages(0x5);
                resultHandler.sendEmptyMessage(0x5);
            }
        }

    }

    /**
     * Requests a share link for the selected file. Success requires both a non-empty URL in the
     * result bundle and no error; it then sends 0x3 and opens a text send chooser whose text is
     * the localized message followed directly by the URL. Any other outcome, including a failed
     * remote call, sends 0x4.
     */
    private void shareLink2(ServiceHolder holder) {
        try {
            showLoading(R.string.message_title_sharelink);
            String currentAccount = getAccount();
            String remotePath = currentFile.getPath();
            holder.getFileOperService().shareLink(currentAccount, remotePath,
                    null, null, new ICallback.Stub() {
                        @Override
                        public void done(Result result) {
                            String url = result.getBundle().getString(
                                    "FileOperServ.URL");
                            if ((!TextUtils.isEmpty(url)) && (result.getError() == null)) {
                                resultHandler.sendEmptyMessage(0x3);
                                String msg = getString(
                                        R.string.download_link_completed,
                                        new Object[] { currentFile.getString("name") });

                                Intent localIntent = new Intent(
                                        android.content.Intent.ACTION_SEND);
                                localIntent.setType("text/*");
                                localIntent.putExtra("android.intent.extra.TEXT",
                                        msg + url);
                                startActivity(Intent.createChooser(localIntent,
                                        getString(R.string.choose_send_type)));
                            } else {
                                resultHandler.sendEmptyMessage(0x4);
                            }
                        }
                    });
        } catch (RemoteException e) {
            resultHandler.sendEmptyMessage(0x4);
        }
    }

    /**
     * Queues a background-category download of the single remote path into savePath.
     */
    private void addDownloadTask(ServiceHolder holder, String remotePath,
            String savePath) {
        // Wrapping the path in a File normalizes its separators before it is sent to the transport
        // service.
        File file = new File(remotePath);

        String info = null;
        try {
            String currentAccount = getAccount();
            int id = holder.getTransportService().down(currentAccount, savePath,
                    new String[] { file.getPath() }, TransItem.CAT_BACKGROUND, "local_image");
            // Only a positive task id counts as accepted; 0, a negative id or a failed remote call
            // all show the failure message.
            if (id > 0) {
                info = getString(R.string.message_add_task_success);
            } else {
                info = getString(R.string.message_add_downloadtask_fail);
            }
        } catch (RemoteException e) {
            Logger.error("ImageViewActivity", "add download task fail", e);
            info = getString(R.string.message_add_downloadtask_fail);
        }

        showMessage(info);
    }

    /**
     * Fetches a local copy through the thumbnail service, copies it into the share directory under
     * the file's name and sends it with an image chooser. The variable named remoteFile holds the
     * sha1 and localFile holds the remote path, matching fetchThumbnail's sha1 and path
     * parameters.
     */
    private void shareFile(ServiceHolder holder) {
        String remoteFile = currentFile.getString("sha1");
        String localFile = currentFile.getPath();
        String filepath = fetchThumbnail(holder, remoteFile, localFile);

        // An empty path, which fetchThumbnail returns when its call fails, or a missing file ends
        // sharing without a message.
        if (TextUtils.isEmpty(filepath))
            return;

        File file = new File(filepath);
        if (!file.exists()) {
            return;
        }
        String outfile = StorageUtils.getShareDir() + "/"
                + currentFile.getString("name");

        File destFile = new File(outfile);

        // An existing file with the same name in the share directory is reused as is, without
        // copying again.
        if (!destFile.exists()) {
            try {
                destFile.createNewFile();
                FileOutputStream out = new FileOutputStream(destFile);
                FileInputStream in = new FileInputStream(file);

                // Copies in 7168-byte chunks until read returns end of stream.
                byte[] buffer = new byte[0x1c00];
                int length = 0;

                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                out.flush();
                out.close();
                in.close();
            } catch (Exception e) {
                Logger.error(LOG_TAG, e);
                return;
            }
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(destFile));
        try {
            startActivity(Intent.createChooser(intent,
                    getString(R.string.gallery_share_image)));
        } catch (Exception e) {
            Logger.error(LOG_TAG, e);
        }
    }

    /**
     * Slides the bottom bar up from one bar-height below its place over 300 ms. The visibility
     * check keeps a visible bar from restarting the animation.
     */
    private void showBottomBar() {
        if (bottomBar.getVisibility() != View.VISIBLE) {
            TranslateAnimation anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0F,
                    Animation.RELATIVE_TO_SELF, 0.0F,
                    Animation.RELATIVE_TO_SELF, 1.0F,
                    Animation.RELATIVE_TO_SELF, 0.0F);
            anim.setDuration(300);
            bottomBar.setAnimation(anim);
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirror of showBottomBar, sliding the bar down by its own height.
     */
    final void hideBottomBar() {
        if (bottomBar.getVisibility() == View.VISIBLE) {
            TranslateAnimation anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0F,
                    Animation.RELATIVE_TO_SELF, 0.0F,
                    Animation.RELATIVE_TO_SELF, 0.0F,
                    Animation.RELATIVE_TO_SELF, 1.0F);
            anim.setDuration(300);
            bottomBar.setAnimation(anim);
            bottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * Slides the top bar down from one bar-height above its place.
     */
    private void showTopBar() {
        if (topBar.getVisibility() != View.VISIBLE) {
            TranslateAnimation anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0F,
                    Animation.RELATIVE_TO_SELF, 0.0F,
                    Animation.RELATIVE_TO_SELF, -1.0F,
                    Animation.RELATIVE_TO_SELF, 0.0F);
            anim.setDuration(300);
            topBar.setAnimation(anim);
            topBar.setVisibility(View.VISIBLE);
        }
    }

    final void hideTopBar() {
        if (topBar.getVisibility() == View.VISIBLE) {
            TranslateAnimation anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0F,
                    Animation.RELATIVE_TO_SELF, 0.0F,
                    Animation.RELATIVE_TO_SELF, 0.0F,
                    Animation.RELATIVE_TO_SELF, -1.0F);
            anim.setDuration(300);
            topBar.setAnimation(anim);
            topBar.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing while the gallery is empty. The bottom bar's visibility stands for the state of
     * both bars.
     */
    private void toggleBars() {
        if (adapter.getCount() > 0) {
            if (bottomBar.getVisibility() == View.VISIBLE) {
                hideBottomBar();
                hideTopBar();
            } else {
                showBottomBar();
                showTopBar();
                // Cancelling the pending hide before posting again restarts the 2.5 s timer on
                // every show.
                handler.removeCallbacks(hideBarsRunnable);
                handler.postDelayed(hideBarsRunnable, 2500L);
            }
        }
    }

    /**
     * Creates loader 0 started in onCreate. The URI lists only file entries of the opened image's
     * folder, sorted by type and then by localized name, ascending.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        infoView.setText(R.string.gallery_loading);
        infoView.setVisibility(View.VISIBLE);

        Uri baseUri = FileRequest.buildQueryUri(imageFile.getParent(), 1, 1,
                FileType.FILE, 0, null, NotifyMode.AUTO, false);

        return new ThrottledCursorLoader(this, baseUri, null, null, null,
                "type, name COLLATE LOCALIZED ASC");
    }

    /**
     * Asks the thumbnail service for the file, passing -1 for both size arguments; a failed remote
     * call is logged and returns "", which callers treat as no file.
     */
    public String fetchThumbnail(ServiceHolder holder, String sha1, String path) {
        String thumbPath;
        try {
            thumbPath = holder.getThumbService().fetchThumb(getAccount(), path,
                    sha1, -1, -1);
        } catch (RemoteException e) {
            Logger.error("ImageViewActivity", e);
            thumbPath = "";
        }

        return thumbPath;
    }

    @Override
    protected void handleAction(int action, ServiceHolder holder,
            Object[] params) {
        // Codes passed to performOperation: 0x3e9 carries a clicked view id, 0x3ea deletes the
        // selected file, and 0x3eb (1003) carries the KssFile whose download button should be
        // refreshed.
        switch (action) {
        case 0x3e9:
            handleMenuAction(holder, ((Integer) params[0]).intValue());
            break;
        case 0x3ea:
            deleteFile(holder);
            break;
        case 0x3eb:
            updateDownloadButton(holder, (KssFile) params[0]);
            break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so it no longer holds the one being released.
        adapter.swapCursor((Cursor) null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cur) {
        adapter.swapCursor(cur);

        // find the initially opened image once, to select it in the gallery
        int columnIndex = cur.getColumnIndexOrThrow("path");
        if (cur.moveToFirst()) {
            int i = -1;
            // The loop stops as soon as position is set, so later reloads do no search. For
            // example, if the image is the third row, i reaches 2 and position becomes 2.
            while ((!cur.isAfterLast()) && (position < 0)) {
                i++;
                if (cur.getString(columnIndex).equals(imageFile.getPath())) {
                    position = i;
                    break;
                }
                cur.moveToNext();
            }
        }

        updateEmptyState(cur);

        // Position 0 is left to the gallery's default first selection, and a position past a
        // shrunken cursor is skipped.
        if ((cur.getCount() > 0) && (position > 0)
                && (position < cur.getCount()))
            gallery.setSelection(position);
    }

    @Override
    public void onDataChanged() {
        updateEmptyState(adapter.getCursor());
    }

    @Override
    public boolean onActionItemClick(ActionItem item, int actionId) {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_imageview;
    }

    @Override
    public boolean isEnabledAt(int actionId) {
        return false;
    }

    /**
     * Together with hiding the title bar in onCreate, the screen shows only its own top and bottom
     * bars.
     */
    @Override
    public TitleBarStyle getTitleBarStyle() {
        return TitleBarStyle.Empty;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The position is written after super, which by default finishes the activity; the write
        // still runs because finishing does not stop this method.
        saveGalleryPosition();
    }

    @Override
    public void onClick(View v) {
        // Every button action needs the network, checked before anything else.
        if (!NetworkUtils.isNetworkReady(this, true, false)) {
            showNetworkUnavailable();
            return;
        }
        // With no items there is no selected file, so clicks are ignored.
        if (adapter.getCount() > 0) {
            switch (v.getId()) {
            case R.id.imageview_share_image:
                showDialog(0);
                break;
            default:
                // Every button other than share image goes to handleMenuAction through
                // handleAction.
                performOperation(0x3e9, new Object[] { Integer.valueOf(v.getId()) });
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebinds the gallery's views after a configuration change so they are laid out for the
        // new configuration.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTitleBar().setVisibility(View.GONE);

        Bundle extras = getIntent().getExtras();
        // Without a "path" extra the activity finishes before any view, loader or receiver setup,
        // which is why onDestroy checks imageFile before unregistering.
        if ((extras != null) && (extras.containsKey("path"))) {
            imageFile = new File(extras.getString("path"));
            action = getIntent().getAction();
        } else {
            finish();
            return;
        }

        adapter = new GalleryAdapter(this, null);

        gallery = ((FlipGallery) findViewById(R.id.activity_imageview_gallery));

        gallery.setOnItemSelectedListener(this);

        gallery.setAdapter(adapter);
        gallery.setOnItemClickListener(this);

        bottomBar = ((ViewGroup) findViewById(R.id.activity_imageview_bottom_actionbar));
        topBar = ((ViewGroup) findViewById(R.id.activity_imageview_top_actionbar));

        // Both bars start hidden and only appear through toggleBars.
        bottomBar.setVisibility(View.GONE);
        topBar.setVisibility(View.GONE);

        indexView = ((TextView) findViewById(R.id.activity_imageview_index));

        nameView = ((TextView) findViewById(R.id.activity_imageview_name));
        infoView = ((TextView) findViewById(R.id.activity_gallery_info));
        // Images under the share root cannot be deleted from here.
        if (imageFile.getAbsolutePath().startsWith(KssFolder.getShareRoot())) {
            findViewById(R.id.imageview_delete).setVisibility(View.GONE);
        }

        getSupportLoaderManager().initLoader(0, null, this);
        setScreenName("image_view");

        registerTransferReceiver();
    }

    /**
     * Id 1 is the delete confirmation and id 0 the share options. Managed dialogs are created only
     * on the first showDialog call for each id, so the share-link visibility reflects currentFile
     * when the dialog is first shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog returnDialog;

        switch (id) {
        case 1:
            returnDialog = new DialogBuilder(this)
                    .setTitle(R.string.message_title_delete)
                    .setMessage(R.string.dialog_message_delete_file)
                    .setPositiveButton(R.string.confirm,
                            new ConfirmListener(this))
                    .setNegativeButton(R.string.cancel, new CancelListener(this))
                    .create();

            break;
        case 0:
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.share_file_options, null);
            // Files under the share root get no share-link option.
            if (currentFile.getPath().startsWith(KssFolder.getShareRoot())) {
                view.findViewById(R.id.file_share_link).setVisibility(View.GONE);
            } else
                view.findViewById(R.id.file_share_link).setOnClickListener(
                        optionClickListener);
            view.findViewById(R.id.file_share_to_others).setOnClickListener(
                    optionClickListener);
            returnDialog = new DialogBuilder(this)
                    .setTitle(getString(R.string.file_option_share))
                    .setView(view)
                    .setNegativeButton(R.string.text_cancel, null).create();

            break;
        default:
            returnDialog = super.onCreateDialog(id);
        }

        return returnDialog;
    }

    @Override
    protected void onDestroy() {
        // imageFile is null only when onCreate finished early, before registering the receiver.
        if (imageFile != null)
            unregisterTransferReceiver();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        // Refreshes the download button for the selected file (1003 is 0x3eb) before toggling the
        // bars.
        performOperation(1003, new Object[] { currentFile });

        toggleBars();
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position,
            long id) {
        Object item = parent.getItemAtPosition(position);
        // Cursor-backed adapters return the cursor moved to the selected row, so KssFile reads
        // that row.
        if ((item instanceof Cursor)) {
            Cursor cur = (Cursor) item;
            currentFile = new KssFile(cur);

            nameView.setText(currentFile.getString("name"));
            // Shows a 1-based index, for example position 0 of 12 rows gives "1/12".
            indexView.setText(getString(R.string.imageview_pageindex,
                    new Object[] { position + 1 + "/" + cur.getCount() }));

            performOperation(1003, new Object[] { currentFile });
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }

    protected void registerTransferReceiver() {
        // The transport service supplies the filter for its transfer broadcasts.
        IntentFilter intentFilter = KscTransportService
                .getTransBroadCastFilter(this);

        registerReceiver(transferReceiver, intentFilter);
    }

    protected void unregisterTransferReceiver() {
        unregisterReceiver(transferReceiver);
    }

    /**
     * Stores the adapter's current position and a flag saying it should be remembered; commit
     * writes synchronously before returning.
     */
    public void saveGalleryPosition() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        int position = adapter.getCurrentPosition();
        editor.putInt("image_position", position);
        editor.putBoolean("remember_position", true);
        editor.commit();
    }
}
