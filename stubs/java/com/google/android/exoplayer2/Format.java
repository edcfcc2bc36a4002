package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.5's Format (the library can't be had here): a track format named in media-source events. Nothing is read from it.
 */
public final class Format {
}
