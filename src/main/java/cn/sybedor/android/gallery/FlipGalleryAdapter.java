/*
 * Cursor adapter for the gallery's folder list, where each row shows a folder's display name, its
 * item count and a thumbnail of its first preview. createView builds each row and records its
 * holder in items, and bindItemView fills the row and asks the shared ImageLoader for a 240x240
 * thumbnail, passing FlipGalleryImageCallback for loads that finish later. Content updates go
 * through ThrottledRefreshHandler, which calls back into notifyChanged at most once per second.
 * Column indexes are looked up again whenever the cursor is replaced.
 */
package cn.sybedor.android.gallery;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sybedor.android.FileBrowserHost;
import cn.sybedor.android.SybedorApplication;
import cn.sybedor.android.adapter.BaseCursorAdapter;
import cn.sybedor.android.filebrowser.SpecialFolders;
import cn.sybedor.android.provider.FileTypes;
import cn.sybedor.android.provider.KssFile;
import cn.sybedor.android.utils.ImageLoadCallback;
import cn.sybedor.android.utils.ImageLoader;
import cn.norvavio.livespace.R;

import java.util.ArrayList;

public class FlipGalleryAdapter extends BaseCursorAdapter {
    private final LayoutInflater inflater;
    private int pathColumn;
    private int sha1Column;
    private int sizeColumn;
    private int previewColumn;
    /**
     * Set only when the context is a FileBrowserHost, otherwise null, and passed to the loader
     * with each thumbnail request.
     */
    private String userId;
    
    /**
     * Holds every FolderItemHolder made by createView as raw entries; FlipGalleryImageCallback
     * scans it to find rows whose preview has just loaded.
     */
    ArrayList items = new ArrayList();
    
    private ImageLoader imageLoader;
    
    private OnDataChangedListener listener;
    
    /**
     * Collapses bursts of content updates so that notifyChanged runs at most once a second.
     */
    private Handler handler = new ThrottledRefreshHandler(this);
    
    private final ImageLoadCallback imageCallback = new FlipGalleryImageCallback(this);

    public FlipGalleryAdapter(OnDataChangedListener listener,Context context, Cursor cursor) {
        super(context, cursor, false);
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        if(context instanceof FileBrowserHost)
            userId = ((FileBrowserHost) context).getAccount();
        bindColumns(cursor);
    }
    /**
     * Fetched from the application on first use and then reused; callers treat a null loader as
     * "show the default image".
     */
    final ImageLoader getImageLoader(){
        if (imageLoader == null) {
            imageLoader = SybedorApplication.getInstance().getImageLoader();
        }
        return imageLoader;
    }
    /**
     * The real refresh, reached from ThrottledRefreshHandler. It calls super directly because this
     * class's own onContentUpdated only posts a message, and calling that here would loop back
     * into the handler.
     */
    final void notifyChanged(){
        super.onContentUpdated();
        if(listener!=null){
            listener.onDataChanged();
        }
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException if a column is missing. A null cursor
     * leaves the previous indexes in place.
     */
    private void bindColumns(Cursor cursor) {
        if (cursor != null) {
            pathColumn = cursor.getColumnIndexOrThrow("path");
            sha1Column = cursor.getColumnIndexOrThrow("sha1");
            // The count and preview column names come from the second entries of the FileTypes
            // name and prefix arrays.
            sizeColumn = cursor.getColumnIndexOrThrow(FileTypes.getInstance().getTypeNames()[1]);
            previewColumn = cursor.getColumnIndexOrThrow(FileTypes.getInstance().getTypePrefixes()[1]);
        }
    }

    @Override
    public Cursor replaceCursor(Cursor cursor) {
        // Rebinding comes first so that the new cursor's indexes are ready before the base class
        // starts using it.
        bindColumns(cursor);
        return super.replaceCursor(cursor);
    }

    @Override
    public View createView(Context context, Cursor cursor, ViewGroup group) {
        View view = inflater.inflate(R.layout.gallery_item, null);
        FolderItemHolder holder = new FolderItemHolder(this);
        holder.nameView = (TextView) view.findViewById(R.id.textView_name);
        holder.countView = (TextView) view.findViewById(R.id.textView_number);
        holder.thumbnailView = (ImageView) view.findViewById(R.id.imageView_thumbnail);
        view.setTag(holder);
        // A reused view keeps its holder, so bindItemView overwrites that holder's fields for each
        // new row.
        items.add(holder);
        return view;
    }

    @Override
    public void bindItemView(View view, Context context, Cursor cursor) {
        FolderItemHolder holder = (FolderItemHolder)view.getTag();
        String path = cursor.getString(pathColumn);
        String name = SpecialFolders.getDisplayName(path);
        String preivews = cursor.getString(previewColumn);
        String sha1 = cursor.getString(sha1Column);
        int count = cursor.getInt(sizeColumn);
        // Stays null when the preview column is empty, which leads to the default image below.
        Pair[] previews = null;
        if(!TextUtils.isEmpty(preivews))
            previews = KssFile.parserPreviews(path, preivews);
        if(TextUtils.isEmpty(name))
            name = context.getString(R.string.name_rootpath);
        holder.nameView.setText(name);
        // a negative count means the folder is still being loaded
        if(count<0)
            holder.countView.setText(R.string.gallery_onloading);
        else
            holder.countView.setText(String.format("(%d)", count));
        Drawable image = null;
        if(previews!=null && previews.length>0){
            ImageLoader loader = getImageLoader();
            // Only the first preview is remembered for the callback, and its image is the one loaded.
            holder.previewKey = (String) previews[0].first;
            holder.previewValue = (String) previews[0].second;
            // A null result shows the default image for now; FlipGalleryImageCallback later swaps
            // in the image for any holder whose previewValue equals the loaded key.
            if(loader!=null)
                image = loader.loadDrawable(holder.previewValue, 240, 240, ImageView.ScaleType.FIT_CENTER, userId,holder.previewKey,imageCallback);
        }
        if(image == null)
            holder.thumbnailView.setImageResource(R.drawable.gallery_default_image);
        else 
            holder.thumbnailView.setImageDrawable(image);
    }

    @Override
    protected void onContentUpdated(){
        // Every content change is turned into message 1, which ThrottledRefreshHandler throttles
        // before calling notifyChanged.
        handler.sendEmptyMessage(1);
    }
}
