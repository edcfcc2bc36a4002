/*
 * Stand-in for a class of the bundled third-party DRM library, which is not in the tree: written
 * from its callers (DrmActivity, LoadBranch, proxy.InputBranch).
 */
package jp.co.ixnerex.drm.android.pub.exceptions;

/**
 * Rights could not be acquired: the one acquisition allowed for this open was already used.
 */
public class AcquireRightsFailureException extends Exception {

    public AcquireRightsFailureException() {
        super("Rights could not be acquired.");
    }

}
