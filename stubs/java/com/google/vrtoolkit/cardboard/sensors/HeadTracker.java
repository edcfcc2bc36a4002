package com.google.vrtoolkit.cardboard.sensors;

import android.content.Context;
import android.opengl.Matrix;

/**
 * Stand-in for the Cardboard SDK's HeadTracker (the library can't be had here), a device: it
 * fuses the phone's motion sensors into the head's view matrix. Plain, it reports a still head:
 * the identity view.
 */
public class HeadTracker {

    private HeadTracker() {
    }

    public static HeadTracker createFromContext(Context context) {
        return new HeadTracker();
    }

    public void startTracking() {
    }

    public void stopTracking() {
    }

    /** Writes the 4x4 head view matrix into headView at offset. */
    public void getLastHeadView(float[] headView, int offset) {
        Matrix.setIdentityM(headView, offset);
    }
}
