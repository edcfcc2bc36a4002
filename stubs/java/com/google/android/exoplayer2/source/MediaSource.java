package com.google.android.exoplayer2.source;

/**
 * Stand-in for ExoPlayer 2.5's MediaSource (the library can't be had here): what the player is
 * prepared with. It keeps the URI it is given and tells the duration and video size when it can.
 */
public interface MediaSource {
    /** Duration not known, as ExoPlayer's C.TIME_UNSET. */
    long TIME_UNSET = Long.MIN_VALUE + 1;

    /** The duration in milliseconds, or TIME_UNSET. */
    long getDurationMs();

    /** The video's width and height, or null when not known. */
    default int[] getVideoSize() {
        return null;
    }
}
