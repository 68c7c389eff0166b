/*
 * Runs on the IntentService worker thread in the foreground: it takes the map registered under the
 * file name, or else reads the file, or else starts an empty map. It records the download and
 * writes the whole map back. A success broadcast carries every extra of the request; a failure
 * broadcast carries only KEY.
 */
package com.cydevia.laguhijaudaun;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, one that is not the
 * cache service's current file, and broadcasts SAVED with the request's extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.cydevia.laguhijaudaun.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification id comes from this class's name, so it differs from the saver's id.
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        Intent intent = new Intent("com.cydevia.laguhijaudaun.AudioCacheUpdater.broadcast.SAVED");
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // With no file yet, a fresh map with the current limit is used, so the first
                // recorded download creates the file.
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            }
            // Stores the name AudioCacheService.getFileName gives for PATH; getPath later joins it
            // with getDirectory(), so the download must lie in that directory.
            map.setFileName(key, AudioCacheService.getFileName(request.getStringExtra(EXTRA + "PATH")));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(file);
            // Reached only after the write succeeds, so a failure broadcast never carries the
            // request's other extras.
            intent.putExtras(request);
        } catch (IOException e) {
            e.printStackTrace();
            // The same intent is reused with its action switched to ERROR.
            intent.setAction("com.cydevia.laguhijaudaun.AudioCacheUpdater.broadcast.ERROR");
            intent.putExtra(EXTRA + "KEY", key);
        }
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
