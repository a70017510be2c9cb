/*
 * Main-thread handler that passes a decoded Bitmap, sent in msg.obj with code 1000, to
 * ScaleImageView.setBitmap; other codes are ignored.
 */
package cn.sybedor.android.gallery;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

class ScaleImageHandler extends Handler {

    final ScaleImageView view;

    ScaleImageHandler(ScaleImageView view) {
        this.view = view;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1000:
            Bitmap bitmap = (Bitmap) msg.obj;
            view.setBitmap(bitmap);
            break;
        default:
            break;
        }
    }
}
