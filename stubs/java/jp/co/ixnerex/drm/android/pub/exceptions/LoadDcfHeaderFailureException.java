/*
 * Stand-in for a class of the bundled third-party DRM library, which is not in the tree: written
 * from its callers (DrmActivity, LoadBranch, proxy.InputBranch).
 */
package jp.co.ixnerex.drm.android.pub.exceptions;

/**
 * The DCF header of a source could not be loaded; the cause tells why (a DcfException when the
 * source is not DCF).
 */
public class LoadDcfHeaderFailureException extends Exception {

    public LoadDcfHeaderFailureException(final Throwable cause) {
        super(cause);
    }

}
