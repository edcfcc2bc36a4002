package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.5's Timeline (the library can't be had here): the media structure reported to onTimelineChanged. Nothing is read from it.
 */
public final class Timeline {
}
