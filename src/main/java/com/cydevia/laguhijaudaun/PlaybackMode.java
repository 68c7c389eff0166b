/*
 * The ways a track can be played; streaming is the only one.
 */
package com.cydevia.laguhijaudaun;

enum PlaybackMode {
    STREAM
}
