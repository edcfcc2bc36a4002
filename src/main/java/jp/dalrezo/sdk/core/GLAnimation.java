/*
 * Moves a float triple toward a destination over a fixed duration on a thread that the constructor
 * starts at once. About every 16 ms, elapsed time is clamped to the duration and the start point
 * plus a fraction of the distance is written into obj. If the camera moves from outside the model
 * to inside, obj snaps to the destination, the texture and rotation flip, and the loop stops. If
 * the camera moves from inside to outside, the texture is inverted, the model rotates by π, and
 * the motion continues. Each crossing reports through onInvert.
 */
package jp.dalrezo.sdk.core;

import jp.dalrezo.sdk.Logger;

public class GLAnimation {
	private boolean finished = false;
	private float[] obj;



	private float[] startPos;
	private long animStartTime;

	public GLAnimation(float[] obj, GLModelMovie model,
			boolean fromOrigin, final long durationms, final OnCompleteListener callback) {


		this.obj = obj;
		final float[] destination;

		// fromOrigin moves from the model's position to the origin; otherwise the motion runs from
		// the origin to the model's position.
		if( fromOrigin ){
			destination = new float[] { 0f, 0f, 0f };
			startPos = model.getPosition();
		}else{
			destination = model.getPosition();
			startPos = new float[] { 0f, 0f, 0f };
		}

		animStartTime = System.currentTimeMillis();

		Thread animThread = new Thread(new Runnable() {

			@Override
			public void run() {
				float distance[] = {
						destination[0] - obj[0],
						destination[1] - obj[1],
						destination[2] - obj[2] };

				while (!finished) {
					try {
						Thread.sleep(16);
					} catch (InterruptedException e) {
						obj[0] = destination[0];
						obj[1] = destination[1];
						obj[2] = destination[2];
						if (callback != null) callback.onComplete();
						finished  = true;
					}

					long currentTimeMs = System.currentTimeMillis();
					// Clamping makes the final step land exactly on start plus distance: for 1000
					// ms, 250 ms elapsed adds a quarter.
					long length = Math.min(currentTimeMs - animStartTime, durationms);
					float[] progressd= {
							 startPos[0] + (distance[0] / durationms * length),
							 startPos[1] + (distance[1] / durationms * length),
							 startPos[2] + (distance[2] / durationms * length)
					};

					boolean cameraIsInside = model.cameraIsInside();
					Logger.d("GLAnimation cameraWasInside:"+cameraIsInside+" " +
							 progressd[0]+" "+progressd[1]+" "+progressd[2]);

					if ( !cameraIsInside && model.cameraIsInside( progressd) ) {
					
						obj[0] = destination[0];
						obj[1] = destination[1];
						obj[2] = destination[2];
						model.setInvertTexture(false);
						model.rotate((float) -Math.PI, 0, 0);
						finished = true;

						if (callback != null) callback.onInvert();
						break;
					}else if(cameraIsInside && !model.cameraIsInside( progressd) ){
						Logger.d("GLAnimation cameraWasInside22:");
						obj[0] = progressd[0];
						obj[1] = progressd[1];
						obj[2] = progressd[2];
						model.setInvertTexture(true);
						model.rotate((float) Math.PI, 0, 0);
						
						if (callback != null) callback.onInvert();
					}else{
						Logger.d("GLAnimation cameraWasInside32:");
						
						obj[0] = progressd[0];
						obj[1] = progressd[1];
						obj[2] = progressd[2];
					}

					// Stops once the full duration has elapsed.
					if (length >= durationms) finished = true;
				}
				// After a camera-entry break finished is also true, so onComplete follows onInvert
				// in that case.
				if (finished)
					if (callback != null) callback.onComplete();
			}
		});
		animThread.start();
	}


	public static interface OnCompleteListener {
		public void onComplete();
		public void onInvert();
	}

}
