package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.5's DefaultLoadControl (the library can't be had here): the buffering
 * policy handed to ExoPlayerFactory. The stand-in player buffers nothing.
 */
public class DefaultLoadControl {
    public DefaultLoadControl() {
    }
}
