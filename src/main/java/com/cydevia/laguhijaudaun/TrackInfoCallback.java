package com.cydevia.laguhijaudaun;

interface TrackInfoCallback {
    /** result may be null when nothing was found */
    void onInfoReady(TrackInfoResult result);
}
