package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer 2.5's DefaultTrackSelector (the library can't be had here): handed to
 * ExoPlayerFactory. The stand-in player selects no tracks.
 */
public final class DefaultTrackSelector {
    public DefaultTrackSelector(AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
