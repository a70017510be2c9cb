/*
 * Cursor adapter for the images inside one gallery folder, with selection marks driven by
 * GalleryItemActivity. bindItemView reads path, name and sha1 from the cursor, dims the rows the
 * activity reports as selected, and fetches a 240x240 thumbnail keyed by sha1.
 * GalleryItemRefreshHandler throttles redraws to once per second, and setScrolling switches
 * between starting loads and showing only cached thumbnails.
 */
package cn.sybedor.android.gallery;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sybedor.android.SybedorApplication;
import cn.sybedor.android.adapter.BaseCursorAdapter;
import cn.sybedor.android.utils.ImageLoadCallback;
import cn.sybedor.android.utils.ImageLoader;
import cn.norvavio.livespace.R;

import java.util.ArrayList;

public class GalleryItemAdapter extends BaseCursorAdapter {
    private final LayoutInflater inflater;
    private int pathColumn;
    private int sha1Column;
    private int nameColumn;
    
    private String userId;
    
    ArrayList items = new ArrayList();
    
    private static final ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    
    private OnDataChangedListener listener;
    
    private ImageLoader imageLoader;
    
    private Handler handler = new GalleryItemRefreshHandler(this);
    
    private final ImageLoadCallback imageCallback = new GalleryItemImageCallback(this);
    
    /**
     * False while the list scrolls; bindItemView then reads only from the image cache and starts
     * no loads.
     */
    private boolean loadThumbnails;
    
    final String path;
    
    public GalleryItemAdapter(GalleryItemActivity activity , Cursor cursor,String path) {
        super(activity, cursor, false);
        this.path = path;
        inflater = LayoutInflater.from(activity);
        listener = activity;
        loadThumbnails = true;
        userId = activity.getAccount();
        bindColumns(cursor);
    }
    
    /**
     * Resolved from the application on the first call and then cached; a null loader makes
     * bindItemView show the default image.
     */
    final ImageLoader getImageLoader(){
        if(imageLoader==null){
            imageLoader = SybedorApplication.getInstance().getImageLoader();
        }
        return imageLoader;
    }
    
    /**
     * Reached from GalleryItemRefreshHandler after throttling. It calls super directly because
     * this class's onContentUpdated only posts message 1, and calling that here would loop.
     */
    final void notifyChanged(){
        super.onContentUpdated();
        if(listener != null){
            listener.onDataChanged();
        }
    }
    
    /**
     * getColumnIndexOrThrow throws if a column is missing; a null cursor keeps the old indexes.
     */
    private void bindColumns(Cursor cursor) {
        if (cursor != null) {
            pathColumn = cursor.getColumnIndexOrThrow("path");
            nameColumn = cursor.getColumnIndexOrThrow("name");
            sha1Column = cursor.getColumnIndexOrThrow("sha1");
        }
    }

    @Override
    public Cursor replaceCursor(Cursor cursor) {
        bindColumns(cursor);
        return super.replaceCursor(cursor);
    }

    @Override
    public View createView(Context context, Cursor cursor, ViewGroup group) {
        View view = inflater.inflate(R.layout.gallery_item_child, null);
        ImageItemHolder holder = new ImageItemHolder(this);
        holder.nameView = (TextView) view.findViewById(R.id.textView_name);
        holder.nameView.setVisibility(View.GONE);
        holder.thumbnailView = (ImageView) view.findViewById(R.id.imageView_thumbnail);
        holder.selectedMark = view.findViewById(R.id.checkBox_selected);
        view.setTag(holder);
        items.add(holder);
        return view;
    }

    @Override
    public void bindItemView(View view, Context context, Cursor cursor) {
        ImageItemHolder holder = (ImageItemHolder)view.getTag();
        String path = cursor.getString(pathColumn);
        String name = cursor.getString(nameColumn);
        String sha1 = cursor.getString(sha1Column);
        holder.nameView.setText(name);
        holder.path = path;
        holder.sha1 = sha1;
        // The context is cast to GalleryItemActivity, so binding with any other context throws
        // ClassCastException.
        if(((GalleryItemActivity)context).isSelecting()){
            if(((GalleryItemActivity)context).isSelected(path)){
                // Selected rows are dimmed to alpha 150 of 255 with the mark shown. Other rows,
                // and every row outside selection mode, stay fully opaque with the mark hidden.
                holder.thumbnailView.setAlpha(150);
                holder.selectedMark.setVisibility(View.VISIBLE);
            }else{
                holder.thumbnailView.setAlpha(255);
                holder.selectedMark.setVisibility(View.INVISIBLE);
            }
        }else{
            holder.selectedMark.setVisibility(View.INVISIBLE);
            holder.thumbnailView.setAlpha(255);
        }
        Drawable image = null;
        ImageLoader loader = getImageLoader();
        
        // while scrolling only already cached thumbnails are shown
        if(loadThumbnails){
            if(loader != null)
                image = loader.loadDrawable(sha1, 240, 240, scaleType, userId,path,imageCallback);
        }else{
            if(loader != null)
                image = loader.getDrawable(sha1, 240, 240, scaleType);
        }
        if(image == null)
            holder.thumbnailView.setImageResource(R.drawable.gallery_default_image);
        else 
            holder.thumbnailView.setImageDrawable(image);
    }
    /**
     * Stopping a scroll cancels any pending delayed redraw and posts code 2 at once, so rows bound
     * from the cache alone are rebound with loads allowed. Starting a scroll schedules code 3 five
     * seconds later, which also redraws, and each new start replaces the earlier timer.
     */
    public void setScrolling(boolean scrolling){
        loadThumbnails = !scrolling;
        if(loadThumbnails){
            handler.removeMessages(3);
            handler.removeMessages(2);
            handler.sendEmptyMessage(2);
        }else{
            handler.removeMessages(3);
            handler.sendEmptyMessageDelayed(3, 5000);
        }
        
    }
    
    @Override
    protected void onContentUpdated(){
        // Each content change becomes message 1, which the refresh handler throttles before
        // calling notifyChanged.
        handler.sendEmptyMessage(1);
    }
    
}
