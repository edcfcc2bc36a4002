package com.google.android.exoplayer2.extractor;

/**
 * Stand-in for ExoPlayer 2.5's ExtractorsFactory (the library can't be had here): the container
 * parsers of a progressive source. The stand-in parses nothing.
 */
public interface ExtractorsFactory {
}
