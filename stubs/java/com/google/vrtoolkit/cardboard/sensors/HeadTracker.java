package com.google.vrtoolkit.cardboard.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;

/**
 * Stand-in for the Cardboard SDK's HeadTracker (the library can't be had here), a device: the
 * real one fuses the phone's motion sensors into the head's view matrix. This one follows the
 * phone's rotation vector sensor, taken as the head's orientation in the viewer's frame (x right,
 * y up, z back), and gives its inverse as the head view. Before any reading, the head is still:
 * the identity view.
 */
public class HeadTracker implements SensorEventListener {

    private final SensorManager sensorManager;
    private volatile float[] rotationVector;

    private HeadTracker(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public static HeadTracker createFromContext(Context context) {
        return new HeadTracker(context);
    }

    public void startTracking() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stopTracking() {
        sensorManager.unregisterListener(this);
    }

    /** Writes the 4x4 head view matrix into headView at offset. */
    public void getLastHeadView(float[] headView, int offset) {
        float[] vector = rotationVector;
        if (vector == null) {
            Matrix.setIdentityM(headView, offset);
            return;
        }
        // The rotation matrix comes row-major; read as OpenGL's column-major it is its inverse.
        float[] rotation = new float[16];
        SensorManager.getRotationMatrixFromVector(rotation, vector);
        System.arraycopy(rotation, 0, headView, offset, 16);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        rotationVector = event.values.clone();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
