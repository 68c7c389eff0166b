package com.cydevia.laguhijaudaun;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files and broadcasts SAVED,
 * or ERROR. It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.cydevia.laguhijaudaun.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of the cache workers, on AudioCacheService's channel. */
    static void startForeground(Service service) {
        service.startForeground(service.getClass().getName().hashCode(), new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent("com.cydevia.laguhijaudaun.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
