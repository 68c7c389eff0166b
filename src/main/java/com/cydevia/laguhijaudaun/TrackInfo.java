package com.cydevia.laguhijaudaun;

/** What the info dialog shows of a track: a stream's status and its current song. */
class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    /** 0 offline, 1 online */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** in kbps */
    int bitrate;
    String currentSong = "";

    /** The one "no info" instance; callers compare with it by identity. */
    static TrackInfo empty() {
        return EMPTY;
    }

    String getCurrentSong() {
        return currentSong;
    }
}
