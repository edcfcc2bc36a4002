/*
 * Stand-in for a class of the bundled third-party DRM library, which is not in the tree: written
 * from its callers (DrmActivity, LoadBranch, proxy.InputBranch).
 */
package jp.co.ixnerex.drm.android.pub.exceptions;

/**
 * The source URI has a scheme that cannot be read (only files and HTTP(S) can).
 */
public class SchemeNotSupportedException extends Exception {

    public SchemeNotSupportedException(final String scheme) {
        super("Scheme not supported: " + scheme);
    }

}
