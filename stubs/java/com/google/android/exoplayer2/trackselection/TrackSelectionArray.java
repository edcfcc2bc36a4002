package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer 2.5's TrackSelectionArray (the library can't be had here): the selected
 * tracks named in onTracksChanged. Nothing is read from it.
 */
public final class TrackSelectionArray {
}
