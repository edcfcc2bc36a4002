/*
 * Stand-in for the bundled DRM library's HDMI plug detection, which is not in the tree (written
 * from its caller DrmActivity): a plain device with nothing plugged in.
 */
package jp.co.ixnerex.drm.android.os.hdmi;

/**
 * Told of HDMI plug changes while registered. Nothing is ever plugged in here, so no change is
 * ever delivered and registering keeps nothing.
 */
public abstract class HdmiPlugObserver {

    public abstract void onPlugStateChanged(boolean plugged);

    public void register(final HdmiRegistry registry) {
    }

    public void unregister(final HdmiRegistry registry) {
    }

}
