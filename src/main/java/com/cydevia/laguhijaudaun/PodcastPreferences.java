package com.cydevia.laguhijaudaun;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The playback mode kept in the default preferences; STREAM when none is kept. */
    static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PlaybackMode", PlaybackMode.STREAM.name()));
    }
}
