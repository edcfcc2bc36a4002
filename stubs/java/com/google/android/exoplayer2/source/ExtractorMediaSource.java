package com.google.android.exoplayer2.source;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 2.5's ExtractorMediaSource (the library can't be had here): a single
 * progressive file. It keeps its URI; its duration is the one the file's metadata gives
 * (MediaMetadataRetriever), or unknown when that can't be read.
 */
public final class ExtractorMediaSource implements MediaSource {

    public interface EventListener {
        void onLoadError(IOException error);
    }

    private final Uri uri;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
            Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
    }

    @Override
    public long getDurationMs() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri.toString());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Long.parseLong(duration) : TIME_UNSET;
        } catch (RuntimeException e) {
            return TIME_UNSET;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing was opened
            }
        }
    }
}
