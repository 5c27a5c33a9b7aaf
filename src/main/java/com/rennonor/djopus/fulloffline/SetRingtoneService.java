/*
 * Works on the IntentService worker thread, one intent at a time. onHandleIntent takes a file name
 * from the item's uri and picks the public Notifications, Alarms or Ringtones folder by the
 * requested type. It then calls copy to fill the file, either from an asset or over the network.
 * Next it inserts a media store row flagged for that type and makes that row the system default
 * for the type. Both success and any exception end in exactly one local broadcast that carries the
 * type. On failure, a file already created is deleted.
 */
package com.rennonor.djopus.fulloffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public folder for its sound type, adds it to the media store and makes it
 * the default ringtone, notification sound or alarm. The outcome is broadcast locally as
 * RINGTONE_SET (with RINGTONE_TYPE) or ERROR (with RINGTONE_TYPE and ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.rennonor.djopus.fulloffline.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means TYPE_RINGTONE. Any value other than notification or alarm also ends
        // up in the Ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        File file = null;
        try {
            String name = item.isAsset() ? item.uri.substring(item.uri.lastIndexOf('/') + 1)
                    : Uri.parse(item.uri).getLastPathSegment();
            File dir = Environment.getExternalStoragePublicDirectory(
                    type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES);
            // The folder is created only when it is missing. If it cannot be made, the IOException
            // goes to the catch below, so an ERROR is broadcast and no file is written.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            // file is set only after the folder exists, so a failure before this line leaves
            // nothing to delete.
            file = new File(dir, name);
            copy(item, folder, file);

            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
            // An empty or missing title falls back to the file name.
            values.put(MediaStore.Audio.Media.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
            String mimeType = URLConnection.guessContentTypeFromName(name);
            values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // At most one of the three flags is true. For a type value other than the three, all
            // of them are false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // insert may return null; in that case the plain file uri becomes the default instead.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri != null ? uri : Uri.fromFile(file));
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (Exception e) {
            e.printStackTrace();
            // Deleting here also covers failures after a finished copy, such as a failing insert
            // or settings write, so no file is left behind without a default pointing at it.
            if (file != null) {
                file.delete();
            }
            result = new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        // With this category on the intent, only receivers whose filters list CATEGORY_DEFAULT
        // match the broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * An asset is read from the playlist's asset folder, any other track downloaded from its uri.
     */
    private void copy(final AudioItem item, final String folder, final File file) throws IOException {
        InputStream source;
        if (item.isAsset()) {
            // A non-empty folder is joined in front of the asset uri, so folder "music" and uri
            // "a.mp3" open "music/a.mp3".
            source = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            URLConnection connection = new URL(item.uri).openConnection();
            // 15000 ms (15 s) for connecting and for each read. A stall then throws, and
            // onHandleIntent turns that into an ERROR broadcast.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            source = connection.getInputStream();
        }
        // Both streams are closed even when reading or writing throws, so the caller can delete
        // the file.
        try (InputStream in = source; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            // read gives -1 at the end of the stream and may fill less than the whole buffer, so
            // only the n bytes read are written.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
