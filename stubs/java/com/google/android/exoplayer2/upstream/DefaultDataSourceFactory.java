package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * Stand-in for ExoPlayer 2.5's DefaultDataSourceFactory (the library can't be had here): reads
 * files and HTTP with the given user agent in the library; the stand-in sources read no data.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {
    public DefaultDataSourceFactory(Context context, String userAgent) {
    }
}
