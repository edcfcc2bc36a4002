package com.google.android.exoplayer2.source;

/**
 * Stand-in for ExoPlayer 2.5's TrackGroupArray (the library can't be had here): the tracks named
 * in onTracksChanged. Nothing is read from it.
 */
public final class TrackGroupArray {
}
