package cn.sybedor.android.gallery;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.sybedor.android.SybedorApplication;
import cn.sybedor.android.utils.ImageLoadCallback;
import cn.sybedor.android.utils.ImageLoader;
import cn.norvavio.livespace.R;

import java.util.ArrayList;

/**
 * The pages of ImageViewActivity: each shows the image's preview from the thumbnail service,
 * and the selected one its local copy when there is one (LocalImageLoadTask). Only the current
 * and the previous full image are kept.
 */
class GalleryAdapter extends CursorAdapter {

    static LocalImage currentImage;
    static LocalImage previousImage;

    final ImageViewActivity activity;
    private final ArrayList<GalleryImageHolder> holders = new ArrayList<GalleryImageHolder>();
    private int currentPosition = -1;

    /** Puts a loaded image on every page that shows it, as a full bitmap on the view's thread. */
    final ImageLoadCallback listener = new ImageLoadCallback() {
        @Override
        public void onImageLoaded(String key, String path, boolean needScale) {
            for (GalleryImageHolder holder : holders) {
                if (TextUtils.equals(holder.sha1, key) || TextUtils.equals(holder.path, key)) {
                    Bitmap bitmap = currentImage != null && TextUtils.equals(currentImage.getKey(), key)
                            ? currentImage.getBitmap() : preview(holder.sha1);
                    if (bitmap != null) {
                        holder.progressBar.setVisibility(View.GONE);
                        holder.imageView.handler.obtainMessage(1000, bitmap).sendToTarget();
                    }
                }
            }
        }
    };

    GalleryAdapter(ImageViewActivity activity, Cursor c) {
        super(activity, c, 0);
        this.activity = activity;
    }

    int getCurrentPosition() {
        return currentPosition;
    }

    private ImageLoader getImageLoader() {
        return SybedorApplication.getInstance().getImageLoader();
    }

    private int previewSize() {
        return Math.max(activity.getResources().getDisplayMetrics().widthPixels, 240);
    }

    /** A copy of the cached preview, since the view recycles the bitmaps it is handed. */
    private Bitmap preview(String sha1) {
        int size = previewSize();
        Drawable image = getImageLoader().getDrawable(sha1, size, size, ImageView.ScaleType.FIT_CENTER);
        if (!(image instanceof BitmapDrawable))
            return null;
        Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
        return bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (parent instanceof AdapterView && position != currentPosition
                && position == ((AdapterView<?>) parent).getSelectedItemPosition()) {
            currentPosition = position;
            GalleryImageHolder holder = (GalleryImageHolder) view.getTag();
            SybedorApplication.getInstance().runWithService(
                    new LocalImageLoadTask(this, holder.path, holder.sha1));
        }
        return view;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_slidegallery, parent, false);
        GalleryImageHolder holder = new GalleryImageHolder(this);
        holder.imageView = (ScaleImageView) view.findViewById(R.id.adapter_slidegallery_scaleimageview);
        holder.progressBar = (ProgressBar) view.findViewById(R.id.adapter_slidegallery_progress);
        view.setTag(holder);
        holders.add(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        GalleryImageHolder holder = (GalleryImageHolder) view.getTag();
        holder.path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
        holder.sha1 = cursor.getString(cursor.getColumnIndexOrThrow("sha1"));
        holder.imageView.setImageDrawable(null);
        holder.progressBar.setVisibility(View.VISIBLE);
        int size = previewSize();
        if (getImageLoader().loadDrawable(holder.sha1, size, size, ImageView.ScaleType.FIT_CENTER,
                activity.getUserId(), holder.path, listener) != null) {
            listener.onImageLoaded(holder.sha1, holder.path, true);
        }
    }

    @Override
    protected void onContentChanged() {
        super.onContentChanged();
        activity.onDataChanged();
    }
}
