package com.google.android.exoplayer2.extractor;

/**
 * Stand-in for ExoPlayer 2.5's DefaultExtractorsFactory (the library can't be had here): the
 * default container parsers. The stand-in parses nothing.
 */
public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
