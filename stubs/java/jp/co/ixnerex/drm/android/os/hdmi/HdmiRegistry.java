/*
 * Stand-in for the bundled DRM library's HDMI plug detection, which is not in the tree (written
 * from its caller DrmActivity): a plain device with nothing plugged in.
 */
package jp.co.ixnerex.drm.android.os.hdmi;

import android.content.Context;

public class HdmiRegistry {

    public HdmiRegistry(final Context context) {
    }

    /**
     * No HDMI display is ever plugged in here.
     */
    public boolean isPluggedIn() {
        return false;
    }

}
