/*
 * Stand-in for a class of the bundled third-party DRM library, which is not in the tree: written
 * from its caller DcfInputStream.
 */
package jp.co.ixnerex.drm.android.dcfpack;

import java.io.IOException;

/**
 * The data is not a well-formed DCF header.
 */
public class DcfException extends IOException {

    public DcfException(final String message) {
        super(message);
    }

    public DcfException(final Throwable cause) {
        super(cause);
    }

}
