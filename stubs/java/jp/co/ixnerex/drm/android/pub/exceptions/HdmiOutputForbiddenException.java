/*
 * Stand-in for a class of the bundled third-party DRM library, which is not in the tree: written
 * from its callers (DrmActivity, LoadBranch, proxy.InputBranch).
 */
package jp.co.ixnerex.drm.android.pub.exceptions;

/**
 * The content forbids output while an HDMI display is plugged in.
 */
public class HdmiOutputForbiddenException extends Exception {

    public HdmiOutputForbiddenException() {
        super("HDMI output is forbidden.");
    }

}
