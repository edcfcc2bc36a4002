/*
 * Stand-in for a class of the bundled third-party DRM library, which is not in the tree: written
 * from its callers (DrmActivity, LoadBranch, proxy.InputBranch).
 */
package jp.co.ixnerex.drm.android.pub.exceptions;

import java.io.IOException;

/**
 * An HTTP source answered with a status other than 200 or 206.
 */
public class HttpStatusCodeException extends IOException {

    public HttpStatusCodeException(final int statusCode) {
        super("HTTP status " + statusCode);
    }

}
