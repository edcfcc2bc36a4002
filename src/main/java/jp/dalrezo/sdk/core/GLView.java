/*
 * A GLSurfaceView that owns a GLRenderer and turns touch into camera control. A pinch scales the
 * field of view, a one-finger drag shifts the renderer's swipe angles, and a single tap passes its
 * coordinates to the renderer. The remaining methods forward straight to the renderer. init must
 * run before the view is attached: it creates the detectors, starts the gyro handler and installs
 * the renderer for OpenGL ES 2. Detaching stops the gyro, releases the renderer, resets the movie
 * model count and stops the player.
 */
package jp.dalrezo.sdk.core;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.common.GyroHandler;
import jp.dalrezo.sdk.common.MoviePlayerData;
import jp.dalrezo.sdk.player.PlayerConst;

/**
 * GLSurfaceViewのラッパー処理系
 */
public class GLView extends GLSurfaceView implements View.OnTouchListener {

	GLRenderer renderer;
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;
	private TranslationGestureDetector mTranslationGestureDetector;
	private float mPrevX;
	private float mPrevY;
	private Context context;
	private OnTouchListener onTouchListener;
	private GyroHandler gyroHandler;
	private MoviePlayerData[] playerDatas;
	/**
	 * Cleared when a pinch begins and restored when the drag ends, so the fingers lifting from a
	 * pinch do not also rotate the view.
	 */
	private boolean swipable = true;

	public GLView(Context context) {
		super(context);
		this.context = context;
		renderer = new GLRenderer(context);
	}

	public void init() {
		Logger.d("GLView init()");
		mScaleGestureDetector = new ScaleGestureDetector(context, mOnScaleListener);
		mTranslationGestureDetector = new TranslationGestureDetector(mTranslationListener);
		mGestureDetector = new GestureDetector(context,mGestureListener);
		this.setOnTouchListener(this);

		gyroHandler = GyroHandler.getInstance(context, "PanoView");
		gyroHandler.start();
		
		this.setEGLContextClientVersion(2);
		this.setRenderer(renderer);
	}

	protected ScaleGestureDetector.SimpleOnScaleGestureListener mOnScaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			swipable = false;
			return super.onScaleBegin(detector);
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			super.onScaleEnd(detector);
		}
		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Spreading the fingers gives a factor above 1 and narrows the view; for example,
			// 90/1.2 = 75. A result outside the open range 30 to 150 is ignored. Returning true
			// marks the event handled, so the next factor is measured from this point.
			float fov = renderer.getFov()*1.0f/detector.getScaleFactor();
			if (fov>30 && fov<150) {
				renderer.setFov(fov);
			}
			return true;
		}
	};

	protected TranslationGestureListener mTranslationListener = new TranslationGestureListener() {
		@Override
		public void onTranslationEnd(TranslationGestureDetector detector){
			swipable = true;
		}

		@Override
		public void onTranslationBegin(TranslationGestureDetector detector) {
			mPrevX = detector.getX();
			mPrevY = detector.getY();
		}

		@Override
		public void onTranslation(TranslationGestureDetector detector) {
			
			if (swipable) {
				float x = (detector.getX() - mPrevX);
				float y = (detector.getY() - mPrevY);
				
				// A drag does nothing in gyro eye mode or while device sync is on. Moves are
				// scaled by 1/6, so a 60 px drag to the right lowers swipeX by 10.
				if ( renderer.getEyeMode() != PlayerConst.EYECHANGE_MODE_GYRO && !renderer.isSyncDevice()) {
					renderer.setSwipeX(renderer.getSwipeX() - x/6);
					renderer.setSwipeY(renderer.getSwipeY() + y/6);
				}
				// The previous point advances even when the swipe is ignored, so a later drag does
				// not jump by the distance accumulated meanwhile.
				mPrevX = detector.getX();
				mPrevY = detector.getY();
			}
		}
	};

	/**
	 * Only a single tap acts; the other callbacks return false and do nothing.
	 */
	GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Logger.d("onSingleTapUp");
			renderer.onSingleTapUp(e.getX(), e.getY());
			return false;
		}
	};

	@Override
	protected void onDetachedFromWindow() {
		Logger.d("GLView onDetachedFromWindow:");
		// The gyro is stopped and GL resources released before the superclass tears down the
		// surface.
		gyroHandler.stop();
		renderer.release();
		GLModelMovie.resetModelCount();
		renderer.stopPlayer();
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every event reaches all three detectors and then the client listener. Returning true
		// consumes it, so the rest of the gesture keeps arriving here.
		mScaleGestureDetector.onTouchEvent(event);
		mTranslationGestureDetector.onTouch(v, event);
		mGestureDetector.onTouchEvent(event);
		if (onTouchListener != null) {
			this.onTouchListener.onTouch(v, event);
		}		
		return true;
	}

	public void resetCenter(boolean centering) {
		renderer.resetCenter(centering);
	}
	
	public void setEyeMode(int eyemode) {
		renderer.setEyeMode(eyemode);	
	}
	public int getEyeMode(){
		return renderer.getEyeMode();
	}
	
	public void setCameraRotate(float theta, float phi, float alpha){
		renderer.setCameraRotate(theta, phi, alpha);
	}
	
	public void addObject(GLModelBase3D modelObj){
		renderer.addObject(modelObj);
	}
	public void removeObject(GLModelBase3D modelObj){
		renderer.removeObject(modelObj);
	}

	public void setTouchListener(OnTouchListener onTouchListener) {
		this.onTouchListener = onTouchListener;
	}
	
	public void setVrmode(boolean mode) {
		renderer.setVrmode(mode);
	}
	public boolean isVrmode(){
		return renderer.isVrmode();
	}
	
	public void setFov(float fov) {
		renderer.setFov(fov);
	}
	public float getFov() {
		return renderer.getFov();
	}
	public float getRatio() {
		// The ratio is read directly from the renderer's field.
		return renderer.ratio;
	}
	public float getTheta() {
		return renderer.getTheta();
	}
	public float getPhi() {
		return renderer.getPhi();
	}
	public float getAlpha() {
		return renderer.getAlpha();
	}
	public float[] getCameraPos() {
		return renderer.getCameraPos();
	}
	
	public void moveCamera(GLModelMovie modelObj) {
		renderer.moveCamera(modelObj);
	}
}
