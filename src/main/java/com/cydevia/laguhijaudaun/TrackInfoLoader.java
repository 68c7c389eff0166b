package com.cydevia.laguhijaudaun;

/** Holds the listener for track info loads, whose errors come with the page and a code. */
final class TrackInfoLoader {
    private TrackInfoLoader() {
    }

    interface LoadResultListener {
        void onTrackLoaded(TrackInfo trackInfo);

        /** code -1 and -3 come with the page that could not be read */
        void onLoadError(String badHtml, int code);
    }
}
