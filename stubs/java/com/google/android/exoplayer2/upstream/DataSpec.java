package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2.5's DataSpec (the library can't be had here): the request named in
 * media-source load events. Nothing is read from it.
 */
public final class DataSpec {
}
