package cn.sybedor.android.gallery;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import cn.sybedor.android.adapter.BaseCursorAdapter;
import cn.sybedor.android.provider.KssFile;
import cn.sybedor.service.Task;
import cn.sybedor.service.TaskExecutor;
import cn.norvavio.livespace.R;

/**
 * The viewer's pages: each picture of the folder, fetched through the thumbnail service in full
 * size and shown in a ScaleImageView, a progress bar until then.
 */
class GalleryAdapter extends BaseCursorAdapter {
    final ImageViewActivity activity;

    GalleryAdapter(ImageViewActivity activity, Cursor cursor) {
        super(activity, cursor);
        this.activity = activity;
    }

    @Override
    protected View createView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.gallery_image_item, parent, false);
        GalleryImageHolder holder = new GalleryImageHolder(this);
        holder.imageView = (ScaleImageView) view.findViewById(R.id.adapter_slidegallery_scaleimageview);
        holder.progressBar = (ProgressBar) view.findViewById(R.id.adapter_slidegallery_progress);
        view.setTag(holder);
        return view;
    }

    @Override
    protected void bindItemView(View view, Context context, Cursor cursor) {
        final GalleryImageHolder holder = (GalleryImageHolder) view.getTag();
        KssFile file = new KssFile(cursor);
        final String path = file.getPath();
        final String sha1 = file.getString("sha1");
        holder.path = path;
        holder.sha1 = sha1;
        holder.imageView.setImageResource(R.drawable.icon_file_picture);
        holder.progressBar.setVisibility(View.VISIBLE);
        TaskExecutor.execute(new Task() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    String local = serviceHolder.getThumbService()
                            .fetchThumb(serviceHolder.getAccount(), path, sha1, -1, -1);
                    bitmap = local == null ? null : BitmapFactory.decodeFile(local);
                } catch (Exception e) {
                    bitmap = null;
                }
                final Bitmap image = bitmap;
                holder.imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (path.equals(holder.path)) {
                            holder.progressBar.setVisibility(View.GONE);
                            if (image != null) {
                                holder.imageView.setBitmap(image);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onContentChanged() {
        super.onContentChanged();
        activity.onDataChanged();
    }

    /** The row of the picture on screen. */
    int getCurrentPosition() {
        Cursor cursor = getCursor();
        if (cursor == null || activity.currentFile == null) {
            return -1;
        }
        for (int i = 0; cursor.moveToPosition(i); i++) {
            if (activity.currentFile.getPath().equals(new KssFile(cursor).getPath())) {
                return i;
            }
        }
        return -1;
    }
}
