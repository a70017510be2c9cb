/*
 * Registers observers on external image and audio media, including descendant URIs, and sends
 * their changes to a MediaHandler on its own thread. The account field, read by that handler,
 * follows account events. Nothing here unregisters the observers, so while no account is set their
 * changes are simply ignored.
 */
package cn.sybedor.android.service.impl.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;

import org.apache.http.util.LangUtils;

public class MediaWatcher extends BackupListenerAdapter {

    static final String TAG = "MediaObserver";
    
    static final Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    static final Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    
    String account;
    BackupListenerGroup listeners;
    ContentResolver resolver;
    Handler handler;
    
    public MediaWatcher(Context context, BackupListenerGroup listener) {
        super();
        resolver = context.getContentResolver();
        resolver.registerContentObserver(imageUri, true, new ImageObserver(this));
        resolver.registerContentObserver(audioUri, true, new AudioObserver(this));
        listeners = listener;
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        handler = new MediaHandler(this, thread.getLooper());
    }
    
    @Override
    public void onAccountChanged(String acc) {
        // Set even when the new value is null or equal to the old one.
        account = acc;
    }

    @Override
    public void onAccountRemoved(String acc) {
        if (LangUtils.equals(acc, account)) {
            account = null;
        }
    }

}
