/*
 * Holds artist, album and year text for a TrackInfoCallback result.
 */
package com.cydevia.laguhijaudaun;

class TrackInfoResult {
    String artist;
    String album;
    String year;
}
