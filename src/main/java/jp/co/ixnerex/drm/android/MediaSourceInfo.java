/*
 * Describes content stored in a local file starting at contentPosition and measures how much of it
 * has been written. ProgressiveCache polls that measure with throttling and offers a discounted
 * ratio for progressive playback.
 */
package jp.co.ixnerex.drm.android;

import java.io.File;

public class MediaSourceInfo {

    public final int contentPosition;

    public final long contentLength;

    final File file;

    /**
     * 16 MiB held as a double so that dividing it by contentLength gives a fraction.
     */
    public static final double sProgressiveMargin = 16 * 1024 * 1024;

    public MediaSourceInfo(final File file, final int contentPosition,
            final long contentLength) {
        super();

        assert 0 < contentLength;

        this.file = file;
        this.contentPosition = contentPosition;
        this.contentLength = contentLength;

    }

    /**
     * Example: contentPosition 100, file length 1100 and contentLength 1000 give fileLen 1000 and
     * a ratio of 1.0; a missing file gives 0.0.
     */
    final double getCachedRatio() {

        if (! this.file.isFile()) {
            return 0.0;
        }

        final long fileLen = this.file.length() - this.contentPosition;

        // 暗号化パディング分を含めた長さを超えていたら不整合
        if (((this.contentLength + 16) & ~0xF) < fileLen) {
            throw new RuntimeException("Content length mis-match.");
        }

        // Clamped so padding bytes cannot push the ratio above 1, and a file shorter than
        // contentPosition cannot push it below 0.
        return Math.max(0.0, Math.min((double)fileLen /
            this.contentLength, 1.0));

    }

    public static class ProgressiveCache {

        public final MediaSourceInfo source;

        private double ratio;

        private long lastCheckedMillis;

        public ProgressiveCache(final MediaSourceInfo info) {
            this.source = info;
        }

        /**
         * The term (1-b²)*0.04 peaks at 0.04 when the ratio is 0.5 and is zero at 0 or 1. For a
         * 160 MiB content at ratio 0.5 the result is 0.5-0.04-0.1 = 0.36; a full 1024 MiB content
         * gives 1-0.015625.
         */
        public double getBiassedRatio() {

            this.update();

            final double b = this.ratio * 2 - 1;

            return Math.max(0.0,
                this.ratio - (1 - b * b) * 0.04 -
                    Math.max(0.01, sProgressiveMargin / this.source.contentLength));

        }

        /**
         * Returns the last polled value without polling; it is 0 before the first update.
         */
        public double getRatio() {
            return this.ratio;
        }

        public boolean isFileFull() {
            this.update();
            return 1 <= this.ratio;
        }

        public synchronized void update() {

            final long now = System.currentTimeMillis();

            final long diff = now - this.lastCheckedMillis;

            // Polls at most once a second, and only every 15 s once the file is full;
            // lastCheckedMillis starts at 0, so the first call always polls.
            if ((diff <  1 * 1000) ||
                    ((diff < 15 * 1000) && (1 <= this.ratio))) {
                return;
            }

            this.lastCheckedMillis = now;

            this.ratio = this.source.getCachedRatio();

        }

        public double updateAndGetRatio() {

            this.update();

            return this.ratio;

        }

    }

}
