/*
 * Runs each request on the IntentService worker thread: the named index is parsed by
 * AudioCacheMap.read, registered with AudioCacheService, and one local broadcast reports the
 * outcome.
 */
package com.cydevia.laguhijaudaun;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files, registers its map under that name and
 * broadcasts LOADED, or FILE_NOT_FOUND or ERROR; MERGE_AND_DELETE is passed back.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.cydevia.laguhijaudaun.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(getFileStreamPath(filename)));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent intent = new Intent("com.cydevia.laguhijaudaun.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", filename);
        // The flag is echoed unread for the receiver to act on; a request without it passes false.
        intent.putExtra(EXTRA + "MERGE_AND_DELETE", request.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
