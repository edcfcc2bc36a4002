/*
 * Stand-in for a class of the bundled third-party DRM library, which is not in the tree: written
 * from its callers (DrmActivity, LoadBranch, InputBranch, DcfHttpServer).
 */
package jp.co.ixnerex.drm.android.proxy;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.ixnerex.drm.android.MediaSourceInfo;
import jp.co.ixnerex.drm.android.dcfpack.DcfInputStream;
import jp.co.ixnerex.drm.android.dcfpack.DcfMetaHeader;
import jp.co.ixnerex.drm.android.pub.exceptions.HttpStatusCodeException;

/**
 * A loaded source: a local file or an HTTP(S) URL, with its DCF header, or none when the source
 * is played as it is.
 */
public final class DcfInputSource {

    private final File file;

    private final URL url;

    private final String userAgent;

    private final DcfHeader header;

    private volatile boolean networkError;

    DcfInputSource(final File file, final URL url, final String userAgent,
            final DcfHeader header, final boolean networkError) {
        this.file = file;
        this.url = url;
        this.userAgent = userAgent;
        this.header = header;
        this.networkError = networkError;
    }

    /**
     * @return null for a source that is not DCF
     */
    public DcfHeader getDcfHeader() {
        return this.header;
    }

    /**
     * @return the cached-file view of a local DCF file; null otherwise
     */
    public MediaSourceInfo getMediaSourceInfoOrNull() {
        return (this.file != null) && (this.header != null) ?
            new MediaSourceInfo(this.file, this.header.contentPosition,
                this.header.contentLength) : null;
    }

    /**
     * True once a request to the HTTP source has failed.
     */
    public boolean isNetworkError() {
        return this.networkError;
    }

    public boolean isStreaming() {
        return this.url != null;
    }

    /**
     * The raw bytes of the source from an offset on.
     */
    InputStream openAt(final long offset) throws IOException {
        if (this.file != null) {
            final FileInputStream in = new FileInputStream(this.file);
            in.getChannel().position(offset);
            return in;
        }
        try {
            return openHttp(this.url, this.userAgent, offset, -1);
        } catch (final IOException e) {
            this.networkError = true;
            throw e;
        }
    }

    /**
     * GET with a Range from first to last (to the end when last is negative). A server that
     * ignores the Range is skipped forward; any status but 200 and 206 throws
     * HttpStatusCodeException.
     */
    static InputStream openHttp(final URL url, final String userAgent,
            final long first, final long last) throws IOException {
        final HttpURLConnection con = (HttpURLConnection)url.openConnection();
        con.setConnectTimeout(3000);
        con.setReadTimeout(30 * 1000);
        if (userAgent != null) {
            con.setRequestProperty("User-Agent", userAgent);
        }
        con.setRequestProperty("Range",
            "bytes=" + first + "-" + (last < 0 ? "" : Long.toString(last)));
        final int code = con.getResponseCode();
        if (code == HttpURLConnection.HTTP_PARTIAL) {
            return con.getInputStream();
        } else if (code != HttpURLConnection.HTTP_OK) {
            con.disconnect();
            throw new HttpStatusCodeException(code);
        }
        final InputStream in = con.getInputStream();
        for (long rest = first; rest > 0; ) {
            final long n = in.skip(rest);
            if (n > 0) {
                rest -= n;
            } else if (in.read() < 0) {
                in.close();
                throw new EOFException();
            } else {
                rest--;
            }
        }
        return in;
    }

    /**
     * The header of a DCF source, as DcfInputStream read it.
     */
    public static final class DcfHeader {

        /** The content URI, which rights are stored under. */
        public final String uri;

        public final String contentType;

        /** Length of the plain content. */
        public final long contentLength;

        /** Where the encrypted payload starts in the source. */
        public final int contentPosition;

        public final byte[] iv;

        public final DcfMetaHeader meta;

        DcfHeader(final DcfInputStream stream) {
            this.uri = stream.getContentUri();
            this.contentType = stream.getContentType();
            this.contentLength = stream.getContentLength();
            this.contentPosition = stream.getContentPosition();
            this.iv = stream.getIv();
            this.meta = stream.getMetaHeader();
        }

        /**
         * The package is named by its content URI.
         */
        public String getPackageUrn() {
            return this.uri;
        }

    }

}
