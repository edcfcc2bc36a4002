package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Stand-in for ExoPlayer 2.5's DashMediaSource (the library can't be had here): a DASH stream. It
 * keeps its URI; its manifest is not fetched, so its duration is unknown.
 */
public final class DashMediaSource implements MediaSource {
    private final Uri uri;

    public DashMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory,
            DefaultDashChunkSource.Factory chunkSourceFactory, Handler eventHandler,
            AdaptiveMediaSourceEventListener eventListener) {
        this.uri = manifestUri;
    }

    @Override
    public long getDurationMs() {
        return TIME_UNSET;
    }
}
