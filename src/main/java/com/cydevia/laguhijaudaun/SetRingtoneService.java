/*
 * Runs each request on the IntentService worker thread, reading the track, asset folder and sound
 * type from extras named under PREFIX. The copy, the MediaStore insert and the change of default
 * all sit in one try, so a failure at any step skips the rest and turns the single local broadcast
 * into ERROR instead of RINGTONE_SET.
 */
package com.cydevia.laguhijaudaun;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone (RINGTONE_TYPE 1), notification sound (2) or alarm sound
 * (4): it copies the track, a bundled asset from AUDIO_FOLDER or a file (its downloaded copy for a
 * web track), to the shared folder for that kind of sound, adds it to MediaStore, makes it the
 * default with RingtoneManager and broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared by the request extras and both result actions, so senders and receivers must build
     * their names from the same string.
     */
    private static final String PREFIX = "com.cydevia.laguhijaudaun.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        AudioItem item = request.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = request.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the type is RINGTONE; the type picks both the shared folder and which
        // IS_* flag below is true.
        int type = request.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
            directory.mkdirs();
            // The copy's name is derived from the track's uri, so setting the same track again
            // overwrites the earlier copy.
            File target = new File(directory, AudioCacheService.getFileName(item.uri));
            String cachedPath = AudioService.getCachedPath(item.uri);
            // An asset is opened inside AUDIO_FOLDER when one is given, e.g. audio/morning.wav,
            // else at the asset root; a file track prefers its downloaded path. Both streams are
            // closed even when the copy fails.
            try (InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new FileInputStream(cachedPath != null ? cachedPath : item.uri);
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(target.getName()));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A null row uri is turned into an IOException so that it takes the ERROR path.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Unable to add " + target + " to the media store");
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result.setAction(PREFIX + "ERROR");
        }
        // Receivers must list CATEGORY_DEFAULT in their filters, because an intent that carries a
        // category only matches filters that include it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
