package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2.5's DefaultBandwidthMeter (the library can't be had here): the
 * bandwidth estimate behind adaptive track selection. The stand-in measures nothing.
 */
public final class DefaultBandwidthMeter {
    public DefaultBandwidthMeter() {
    }
}
