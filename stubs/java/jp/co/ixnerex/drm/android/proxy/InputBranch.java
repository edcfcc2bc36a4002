/*
 * Stand-in for a class of the bundled third-party DRM library, which is not in the tree: written
 * from its subclass LoadBranch.
 */
package jp.co.ixnerex.drm.android.proxy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import jp.co.ixnerex.drm.android.dcfpack.DcfException;
import jp.co.ixnerex.drm.android.dcfpack.DcfInputStream;
import jp.co.ixnerex.drm.android.pub.exceptions.LoadDcfHeaderFailureException;
import jp.co.ixnerex.drm.android.pub.exceptions.SchemeNotSupportedException;
import jp.co.ixnerex.drm.android.pub.utility.ClientIdStore;
import jp.co.ixnerex.drm.android.pub.utility.HttpUserAgent;

/**
 * Loads the DCF header of a source (a file path, a file: URI or an HTTP(S) URL) on a worker
 * thread and reports on the main thread. A source that is not DCF fails the load with a
 * DcfException as the cause.
 */
public abstract class InputBranch {

    /** As much of an HTTP source as is fetched for its header. */
    private static final long HEADER_RANGE_LAST = 65535;

    private final Context context;

    private final File file;

    private final URL url;

    private String userAgent;

    private boolean networkError;

    /**
     * Set before onLoadResult is called with no error.
     */
    protected DcfInputSource inputSource;

    protected InputBranch(final Context context, final URI sourceUri)
            throws SchemeNotSupportedException {
        this.context = context;
        final String scheme = sourceUri.getScheme();
        try {
            if ((scheme == null) || "file".equals(scheme)) {
                this.file = new File(sourceUri.getPath());
                this.url = null;
            } else if ("http".equals(scheme) || "https".equals(scheme)) {
                this.file = null;
                this.url = sourceUri.toURL();
            } else {
                throw new SchemeNotSupportedException(scheme);
            }
        } catch (final MalformedURLException e) {
            throw new SchemeNotSupportedException(scheme);
        }
    }

    /**
     * @param error null when inputSource holds the loaded source
     */
    protected abstract void onLoadResult(LoadDcfHeaderFailureException error);

    public void loadAsync() {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                LoadDcfHeaderFailureException error = null;
                InputBranch.this.userAgent = InputBranch.this.makeUserAgent();
                try {
                    InputBranch.this.inputSource = InputBranch.this.load();
                } catch (final IOException e) {
                    InputBranch.this.networkError = (InputBranch.this.url != null) &&
                        !(e instanceof DcfException);
                    error = new LoadDcfHeaderFailureException(e);
                }
                final LoadDcfHeaderFailureException result = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        InputBranch.this.onLoadResult(result);
                    }
                });
            }
        }, "InputBranch").start();
    }

    /**
     * The same source with no DCF header, to be played as it is.
     */
    protected DcfInputSource newDcfNonInputSource() {
        return new DcfInputSource(this.file, this.url, this.userAgent, null,
            this.networkError);
    }

    private DcfInputSource load() throws IOException {
        if (this.file != null) {
            final DcfInputStream header = DcfInputStream.from(this.file);
            try {
                return new DcfInputSource(this.file, null, null,
                    new DcfInputSource.DcfHeader(header), false);
            } finally {
                header.close();
            }
        }
        final InputStream in =
            DcfInputSource.openHttp(this.url, this.userAgent, 0, HEADER_RANGE_LAST);
        try {
            return new DcfInputSource(null, this.url, this.userAgent,
                new DcfInputSource.DcfHeader(new DcfInputStream(in, true)), false);
        } finally {
            in.close();
        }
    }

    private String makeUserAgent() {
        return (this.url == null) ? null : new HttpUserAgent(this.context,
            ClientIdStore.fromDefaultApp(this.context).getId()).makeString("content");
    }

}
