package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

/**
 * Stand-in for ExoPlayer 2.5's AdaptiveTrackSelection (the library can't be had here): only its
 * Factory, handed to DefaultTrackSelector. The stand-in player selects no tracks.
 */
public final class AdaptiveTrackSelection {
    private AdaptiveTrackSelection() {
    }

    public static final class Factory {
        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }
}
