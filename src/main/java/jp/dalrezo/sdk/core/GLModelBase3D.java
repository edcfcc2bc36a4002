/*
 * Keeps a 3D model's scale, rotation, position and an extra world rotation, and rebuilds
 * worldMatrix from them on every setter call. Each instance gets a sequence number from a static
 * counter. Subclasses supply drawing, sizes and per-frame updates.
 */
package jp.dalrezo.sdk.core;

import android.opengl.Matrix;

import jp.dalrezo.sdk.player.Utils;

public abstract class GLModelBase3D extends GLModelBase
{
	public static final int PARTS_BASE_DEPTH = -500;

	protected float[] rotation = { 0f, 0f, 0f };
	protected float[] worldRotationM = new float[16];
	protected float[] rotationEx = { 0f, 0f, 0f };
	protected float[] position = { 0f, 0f, 0f };
	protected float[] scale = { 1f, 1f, 1f };
	protected float[] worldMatrix = new float[16];
	/**
	 * Separate from GLModelBase's visible field; show, hide and isVisible use this one.
	 */
	protected boolean visible = true;
	private static int modelCnt = 0;

	protected GLModelBase3D(){
		Matrix.setIdentityM(worldRotationM, 0);
		// Numbers models 0, 1, 2... in creation order until resetModelCount restarts the count.
		modelNo = modelCnt++;
	}

	protected boolean invertTexture = false;

	protected int modelNo;

	abstract void initModel();
	abstract void makeLocalCoords(int viewWidth, int viewHeight);
	abstract void updateByRender(float theta, float phi, float fov, float ratio, boolean vrmode, int viewWidth, int viewHeight);

	float[] scaleM = new float[16];
	float[] rotateXM = new float[16];
	float[] rotateYM = new float[16];
	float[] rotateZM = new float[16];
	float[] translationM = new float[16];

	@Override
	void updateWorldMatrix() {
		// Applied to a vertex in this order: scale, X, Y and Z rotations, translation, then
		// worldRotationM.
		Matrix.setIdentityM(worldMatrix, 0);
		Matrix.setIdentityM(scaleM, 0);
		Matrix.scaleM(scaleM, 0, scale[0], scale[1], scale[2]);
		Matrix.multiplyMM(worldMatrix, 0, scaleM, 0, worldMatrix, 0);
		Matrix.setIdentityM(rotateXM, 0);
		Matrix.setIdentityM(rotateYM, 0);
		Matrix.setIdentityM(rotateZM, 0);
		// rotation[0] drives the Y axis and rotation[1] the X axis; the summed angles pass through
		// Utils.radianToDegree because setRotateM takes degrees.
		Matrix.setRotateM(rotateZM, 0, Utils.radianToDegree(rotation[2] + rotationEx[2]), 0f, 0f, 1f);
		Matrix.setRotateM(rotateYM, 0, Utils.radianToDegree(rotation[0] + rotationEx[0]), 0f,1f, 0f);
		Matrix.setRotateM(rotateXM, 0, Utils.radianToDegree(rotation[1] + rotationEx[1]), 1f, 0f, 0f);
		Matrix.multiplyMM(worldMatrix, 0, rotateXM, 0, worldMatrix, 0);
		Matrix.multiplyMM(worldMatrix, 0, rotateYM, 0, worldMatrix, 0);
		Matrix.multiplyMM(worldMatrix, 0, rotateZM, 0, worldMatrix, 0);
		Matrix.setIdentityM(translationM, 0);
		Matrix.translateM(translationM, 0, position[0], position[1], position[2]);
		Matrix.multiplyMM(worldMatrix, 0, translationM, 0, worldMatrix, 0);
		Matrix.multiplyMM(worldMatrix, 0, worldRotationM, 0, worldMatrix, 0);
	}

	@Override
	int getDrawVertexNum() {
		// Three floats per vertex: a 12-float buffer limit gives 4 vertices.
		return vertexBuffer.limit() / 3;
	}

	/**
	 * Returns the live array, which every later setter overwrites.
	 */
	public float[] getWorldMatrix() {
		return worldMatrix;
	}

	abstract void draw(boolean overDraw, float[] envMap);

	public void rotate(float xArg, float yArg, float zArg) {
		rotation[0] += xArg;
		rotation[1] += yArg;
		rotation[2] += zArg;
		updateWorldMatrix();
	}

	public void rotateTo(float xArg, float yArg, float zArg) {
		rotation[0] = xArg;
		rotation[1] = yArg;
		rotation[2] = zArg;
		updateWorldMatrix();
	}

	public void setWorldRotationM(float[] worldM) {
		// Cloning keeps later changes to the caller's array from affecting this model.
		worldRotationM = worldM.clone();
		updateWorldMatrix();
	}

	public void translate(float xArg, float yArg, float zArg) {
		position[0] += xArg;
		position[1] += yArg;
		position[2] += zArg;
		updateWorldMatrix();
	}

	public void translateTo(float x, float y, float z) {
		position[0] = x;
		position[1] = y;
		position[2] = z;
		updateWorldMatrix();
	}

	public void translateToX(float x) {
		position[0] = x;
		updateWorldMatrix();
	}

	public void translateToY(float y) {
		position[1] = y;
		updateWorldMatrix();
	}

	public void translateToZ(float z) {
		position[2] = z;
		updateWorldMatrix();
	}

	public abstract float getDepth();
	public abstract float getWidth();
	public abstract float getHeight();

	public void setScale(float scaleX, float scaleY, float scaleZ) {
		scale[0] = scaleX;
		scale[1] = scaleY;
		scale[2] = scaleZ;
		updateWorldMatrix();
	}

	static void resetModelCount()
	{
		modelCnt = 0;
	}

	/**
	 * Returns the live array: writes through it move the model, but worldMatrix changes only on
	 * the next setter call.
	 */
	public float[] getPosition() { return position; }
	
	public void show() {
		visible = true;
	}

	public void hide() {
		visible = false;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setInvertTexture(boolean invertTexture) {
		this.invertTexture = invertTexture;
	}

	public boolean isInvertTexture() {
		return invertTexture;
	}

}
