package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;

/**
 * Stand-in for ExoPlayer 2.5's ExtractorMediaSource (the library can't be had here): a single
 * progressive file. It keeps its URI; its duration and video size are the ones the MP4 file's
 * movie and track headers give, or unknown when they can't be read.
 */
public final class ExtractorMediaSource implements MediaSource {

    public interface EventListener {
        void onLoadError(IOException error);
    }

    private static final int MOOV = 0x6d6f6f76;
    private static final int MVHD = 0x6d766864;
    private static final int TRAK = 0x7472616b;
    private static final int TKHD = 0x746b6864;

    private final Uri uri;
    private long[] header;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
            Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
    }

    @Override
    public long getDurationMs() {
        return header()[0];
    }

    @Override
    public int[] getVideoSize() {
        return header()[1] > 0 ? new int[] {(int) header()[1], (int) header()[2]} : null;
    }

    private synchronized long[] header() {
        if (header == null) {
            header = readMp4Header(uri.toString());
        }
        return header;
    }

    /**
     * What a progressive MP4 file's moov box tells, read as ExoPlayer's MP4 extractor reads it:
     * {duration in ms (mvhd: duration / timescale), width, height (the first track header with a
     * size)}. The location is an http(s) or file URL or a file path. The duration is TIME_UNSET
     * and the size 0 when the file can't be read or doesn't tell them. The host's phone reads
     * MediaPlayer's durations with it too.
     */
    public static long[] readMp4Header(String location) {
        long[] header = {TIME_UNSET, 0, 0};
        try (InputStream in = location.contains("://") ? new URL(location).openStream() : new FileInputStream(location)) {
            DataInputStream data = new DataInputStream(new BufferedInputStream(in));
            while (true) {
                long size = data.readInt() & 0xffffffffL;
                int type = data.readInt();
                long boxHeader = 8;
                if (size == 1) {
                    size = data.readLong();
                    boxHeader = 16;
                }
                if (type == MOOV) {
                    byte[] moov = new byte[(int) (size - boxHeader)];
                    data.readFully(moov);
                    readBoxes(ByteBuffer.wrap(moov), header);
                    return header;
                }
                if (size < boxHeader) {
                    return header; // the box runs to the end, and no moov came before it
                }
                data.skipNBytes(size - boxHeader);
            }
        } catch (IOException | RuntimeException e) {
            // not readable as MP4: nothing is known
        }
        return header;
    }

    private static void readBoxes(ByteBuffer boxes, long[] header) {
        while (boxes.remaining() >= 8) {
            int size = boxes.getInt();
            int type = boxes.getInt();
            if (size < 8 || size - 8 > boxes.remaining()) {
                return;
            }
            ByteBuffer box = boxes.slice();
            box.limit(size - 8);
            boxes.position(boxes.position() + size - 8);
            if (type == TRAK) {
                readBoxes(box, header);
            } else if (type == MVHD) {
                int version = box.get();
                box.position(version == 1 ? 20 : 12);
                long timescale = box.getInt() & 0xffffffffL;
                long duration = version == 1 ? box.getLong() : box.getInt();
                if (timescale > 0 && duration >= 0) {
                    header[0] = duration * 1000 / timescale;
                }
            } else if (type == TKHD && header[1] == 0) {
                int version = box.get();
                box.position(version == 1 ? 88 : 76);
                header[1] = box.getInt() >>> 16;
                header[2] = box.getInt() >>> 16;
            }
        }
    }
}
