package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2.5's DataSource (the library can't be had here): only the Factory type
 * that media sources are given. The stand-in sources read no data.
 */
public interface DataSource {
    interface Factory {
    }
}
