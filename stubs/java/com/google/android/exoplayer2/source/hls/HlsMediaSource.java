package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Stand-in for ExoPlayer 2.5's HlsMediaSource (the library can't be had here): an HLS stream. It
 * keeps its URI; its playlist is not fetched, so its duration is unknown.
 */
public final class HlsMediaSource implements MediaSource {
    private final Uri uri;

    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Handler eventHandler,
            AdaptiveMediaSourceEventListener eventListener) {
        this.uri = manifestUri;
    }

    @Override
    public long getDurationMs() {
        return TIME_UNSET;
    }
}
