/*
 * Runs load on an AsyncTask background thread and delivers the outcome on the main thread:
 * onLoadError when load threw, otherwise onLoadComplete. Both receive the task itself as source,
 * so one listener can tell several tasks apart.
 */
package com.cydevia.laguhijaudaun;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Loads a track's info in the background and reports it, or the failure, to its listener. */
abstract class InfoTask<P> extends AsyncTask<P, Void, TrackInfo> {
    private final InfoTaskListener<TrackInfo> listener;
    /**
     * Set only when load throws; its presence, not a null result, picks the listener method.
     */
    private Exception error;

    InfoTask(InfoTaskListener<TrackInfo> listener) {
        this.listener = listener;
    }

    abstract TrackInfo load(P source) throws Exception;

    @SafeVarargs
    @Override
    protected final TrackInfo doInBackground(P... sources) {
        try {
            // Only the first source is loaded. With none, the index error is caught and reported
            // like any load failure.
            return load(sources[0]);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (error != null) {
            listener.onLoadError(this, error);
        } else {
            listener.onLoadComplete(this, trackInfo);
        }
    }

    /** The info in an audio file's own metadata: its bitrate and "artist - title". */
    static TrackInfo fromMetadata(MediaMetadataRetriever retriever) throws IOException {
        try {
            TrackInfo info = new TrackInfo();
            info.online = 1;
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // The key gives bits per second, so "128000" becomes 128; a missing value gives 0, and
            // a non-numeric one throws NumberFormatException after release.
            info.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            // Without a title the text is empty, even when an artist is known.
            info.currentSong = artist != null && title != null ? artist + " - " + title : title != null ? title : "";
            return info;
        } finally {
            retriever.release();
        }
    }
}
