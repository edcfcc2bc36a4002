/*
 * Adds focus tracking to a flat rectangle: a FocusHandler is set up alongside the rectangle in
 * initModel and makeLocalCoords, and each of the three hit tests stores its result as the
 * handler's current focus state.
 */
package jp.dalrezo.sdk.core;

import android.content.Context;
import android.graphics.Bitmap;

public class GLModelFocusRect extends GLModelRect implements Focusable{

	// Focusに関するハンドラ
	private FocusHandler focus = null;
	
	public GLModelFocusRect(Context c, int resId, float[] pos, float width, float height) {
		super(c, resId, pos, width, height);
		// Both constructors create the handler, so focus is never null in the other methods.
		focus = new FocusHandler(c, this);
	}
	
	public GLModelFocusRect(Context c, Bitmap b, float[] pos, float width, float height) {
		super(c, b, pos, width, height);
		focus = new FocusHandler(c, this);
	}

	@Override
	void initModel() {
		super.initModel();
		focus.initModel();
	}
	
	@Override
	void makeLocalCoords(int w, int h){
		super.makeLocalCoords(w, h);
		focus.makeLocalCoords(w, h);
	}
	
	@Override
	void updateByRender(float theta, float phi, float fov, float ratio, boolean vrmode, int viewWidth, int viewHeight){
		super.updateByRender(theta, phi, fov, ratio, vrmode, viewWidth, viewHeight);
	}
	
	public void setOnFocusClickListener(OnFocusClickListener listener){
		focus.setOnFocusClickListener(listener);
	}

	public GLModelProgressBar getProgressModel(){
		return focus.getProgressModel();
	}

	public boolean isFocusNow(){
		return focus.isFocusNow();
	}

	public boolean collision(GLModelScope sc){
		boolean collision = CollisionRayRect.decide(sc, vertexCoords, worldMatrix);
		focus.setFocusNow(collision);
		return collision;
	}
	
	/**
	 * Tests x only, with open bounds: a centre of -0.75 and width 0.4 span -0.95 to -0.55, so a
	 * scope at x -0.6 hits and one at exactly -0.55 does not.
	 */
	public boolean collision2d(GLModelRect r){
		float left = position[0] - width/2;
		float right = position[0] + width/2;
		boolean col = false;
		if(r.position[0] > left && r.position[0] < right){
			col = true;
		}
		focus.setFocusNow(col);
		return col;
	}

	/**
	 * Open bounds on both axes, so a point exactly on an edge misses; a miss also clears the focus
	 * state.
	 */
	public boolean collisionTap(float x, float y){
		float left = position[0] - width/2;
		float right = position[0] + width/2;
		float top = position[1] + height/2;
		float bottom = position[1] - height/2;
		boolean col = false;
		
		if(x > left && x < right && y < top && y > bottom){
			col = true;
		}
		focus.setFocusNow(col);
		return col;
	}

	/**
	 * Starts true; nothing here reads it besides isFocusValid.
	 */
	private boolean focusValid = true;
	@Override
	public boolean isFocusValid() {
		return focusValid;
	}

	@Override
	public void setFocusValid(boolean v) {
		focusValid = v;
	}
}
