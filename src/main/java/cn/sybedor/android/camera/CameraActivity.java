package cn.sybedor.android.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import cn.sybedor.android.SybedorApplication;
import cn.sybedor.android.utils.StorageUtils;
import cn.sybedor.service.Task;
import cn.norvavio.livespace.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Takes a photo with the system's camera app and uploads it to the phone-photo folder of the
 * cloud in the background; the transfer then shows in the transfer list.
 */
public class CameraActivity extends Activity {

    static final String UPLOAD_PATH = "/[Pictures]/[MobilePhoto]";
    private static final String EXTRA_PHOTO = "photo";
    private static final int REQUEST_TAKE_PHOTO = 1;

    private File photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getString(EXTRA_PHOTO) != null) {
            photo = new File(savedInstanceState.getString(EXTRA_PHOTO));
            return;
        }
        File dir = new File(StorageUtils.getStorageDir(this), "camera");
        dir.mkdirs();
        photo = new File(dir, new SimpleDateFormat(getString(R.string.image_file_name_format)).format(new Date()));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(this, getPackageName() + ".camera", photo));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.open_camera_fail, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_PHOTO, photo.getPath());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && photo.length() > 0) {
            final String[] paths = {photo.getPath()};
            SybedorApplication.getInstance().runWithService(new Task() {
                @Override
                public void run() {
                    int count = 0;
                    try {
                        count = serviceHolder.getTransportService().bgUpload(paths, UPLOAD_PATH);
                    } catch (RemoteException e) {
                        // reported below
                    }
                    if (count <= 0) {
                        Toast.makeText(CameraActivity.this, R.string.upload_photo_fail,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            photo.delete();
        }
        finish();
    }
}
