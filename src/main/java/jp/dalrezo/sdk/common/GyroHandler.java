/*
 * Turns readings from one HeadTracker, shared by all handlers, into filtered orientation angles
 * for callers identified by id. getInstance returns the handler registered under id, or a new
 * unregistered one. start registers it and starts tracking when it is the only entry, and stop
 * unregisters it and stops tracking once none remain. getGyroValue filters Euler angles per
 * handler, while getRM filters the raw matrix.
 */
package jp.dalrezo.sdk.common;

import android.content.Context;

import com.google.vrtoolkit.cardboard.sensors.HeadTracker;

import java.util.HashMap;

import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.player.Utils;

public class GyroHandler {
	/**
	 * Created from the first context passed in and reused by every later handler.
	 */
	private static HeadTracker headTracker;
	private String id;

	private static HashMap<String, GyroHandler> activeMap;

	/**
	 * Filtered angles in radians, carried between calls: gyroPreX follows the Y Euler angle,
	 * because the two negations cancel, and gyroPreY follows the negated X angle.
	 */
	private float gyroPreX = 0;
	private float gyroPreY = 0;
	private float gyroPreZ = 0;
	private int initCounter = 0;
	float[] preHeadViewMatrix = new float[16];
	float[] mHeadViewMatrix = new float[16];
	final float[] fLookVector = new float[3];

	private GyroHandler(Context context, String id) {
		if (headTracker == null) {
			headTracker = HeadTracker.createFromContext(context);
		}
		this.id = id;
	}

	public static GyroHandler getInstance(Context context, String id) {
		if (activeMap == null) {
			activeMap = new HashMap<String, GyroHandler>();
		}
		GyroHandler gyroHandler = activeMap.get(id);
		if (gyroHandler == null) {
			gyroHandler = new GyroHandler(context, id);
		}
		return gyroHandler;
	}

	public void start() {

		GyroHandler gyroHandler = activeMap.get(id);
		if (gyroHandler == null) {

			activeMap.put(id, this);
		}
		if (activeMap.size() == 1) {
			headTracker.startTracking();
		}
	}

	public void stop() {
		GyroHandler gyroHandler = activeMap.get(id);
		if (gyroHandler != null) {

			activeMap.remove(id);
			initCounter = 0;
		}
		if (activeMap.size() == 0) {
			headTracker.stopTracking();
		}
	}

	/**
	 * cosX is the cosine of the X angle. Below 0.01 (X near ±90°), Y and Z cannot be separated,
	 * so Y is fixed at 0 and Z comes from elements 0 and 1. All three results are negated.
	 */
	private void getEulerAngles(float[] rotationMatrix, float[] eulerAngles)
	{
		float angleX, angleY, angleZ;
		float rad;
		// Element 6 is taken as the sine of the X angle, so asin yields X within ±π/2 and cosX is
		// its non-negative cosine.
		rad = (float) Math.asin(rotationMatrix[6]);
		double cosX = Math.sqrt(1 - rotationMatrix[6]
				* rotationMatrix[6]);
		if (cosX < 0.01f) {
			angleX = rad;
			angleY = 0;
			angleZ = (float) Math.atan2(rotationMatrix[1], rotationMatrix[0]);
		} else {
			angleX = rad;
			angleY = (float) Math.atan2(-rotationMatrix[2], rotationMatrix[10]);
			angleZ = (float) Math.atan2(-rotationMatrix[4], rotationMatrix[5]);
		}
		eulerAngles[0] = -angleX;
		eulerAngles[1] = -angleY;
		eulerAngles[2] = -angleZ;
	}

	public float[] getGyroValue(boolean isDegree) {
		synchronized (this) {
			headTracker.getLastHeadView(mHeadViewMatrix, 0);
			// A NaN matrix restarts tracking and rereads the view; otherwise NaN would enter the
			// filtered angles and stay there on every later blend.
			if (Float.isNaN(mHeadViewMatrix[0])) {
				Logger.d("GyroHandler reset[" + id + "]");
				headTracker.stopTracking();
				for (int i = 0; i < mHeadViewMatrix.length; i++) {
					mHeadViewMatrix[i] = 0;
				}
				headTracker.startTracking();
				headTracker.getLastHeadView(mHeadViewMatrix, 0);
			}
		}

		getEulerAngles(mHeadViewMatrix, fLookVector);

		// the first few samples are taken as-is without smoothing
		float current = 0.9f;
		// Counts calls since construction or stop. A current of 1.0 makes mass 0, so calls 1 to 5
		// return the raw angle.
		if (initCounter < 5) {
			initCounter++;
			current = 1.0f;
		}
		final float mass = 1 - current;
		float delta = -fLookVector[1] - gyroPreX;
		// A jump larger than about π is treated as wrap-around and snapped to directly: previous
		// 3.0 and new -3.0 gives -3.0 instead of the blended -2.4, while previous 0.5 and new 0.6
		// gives 0.59.
		if (Math.abs(delta) > 3.14) {
			gyroPreX = -fLookVector[1];
		} else {
			gyroPreX = -fLookVector[1] * current + gyroPreX * mass;
		}
		gyroPreY = fLookVector[0] * current + gyroPreY * mass;
		delta = -fLookVector[2] - gyroPreZ;
		if (Math.abs(delta) < Math.PI) {
			gyroPreZ = -fLookVector[2] * current + gyroPreZ * mass;
		} else {
			gyroPreZ = -fLookVector[2];
		}

		float resultValue[] = new float[3];
		if (isDegree) {
			resultValue[0] = Utils.radianToDegree(gyroPreX);
			resultValue[1] = Utils.radianToDegree(gyroPreY);
			resultValue[2] = Utils.radianToDegree(gyroPreZ);
		} else {
			resultValue[0] = gyroPreX;
			resultValue[1] = gyroPreY;
			resultValue[2] = gyroPreZ;
		}
		return resultValue;
	}

	public float[] getRM() {
		headTracker.getLastHeadView(mHeadViewMatrix, 0);

		for (int i = 0; i < 16; i++) {
			// Weights the new element 0.9 and the previous one 0.1. preHeadViewMatrix starts at
			// zero, so the first call returns 0.9 times the raw matrix, and the same array object
			// is returned every time.
			preHeadViewMatrix[i] = mHeadViewMatrix[i] * 0.9f + preHeadViewMatrix[i] * (1 - 0.9f);
		}

		return preHeadViewMatrix;
	}
}
