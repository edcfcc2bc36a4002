package jp.dalrezo.sdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import jp.dalrezo.sdk.player.Utils;

/**
 * 矩形モデル
 *
 * A textured rectangle of width x height in the x-y plane, centred on position and seen from +z.
 * The constructors make no GL calls, so models can be built off the GL thread; the shader and the
 * texture are made in initModel on the GL thread.
 */
public class GLModelRect extends GLModelBase3D {
	protected GLShaderHelperBase shader;
	protected Context context;

	protected int texture[];

	protected float width;
	protected float height;

	// Set when the bitmap changed off the GL thread; draw uploads it on the GL thread.
	protected volatile boolean textureChanged = false;

	private boolean faceToCamera = true;

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param resId テクスチャにする画像のリソースID
	 * @param pos 位置
	 * @param width 幅
	 * @param height 高さ
	 */
	public GLModelRect(Context context, int resId, float[] pos, float width, float height) {
		this(context, BitmapFactory.decodeResource(context.getResources(), resId), pos, width, height);
	}

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param bitmap テクスチャ画像(nullの場合テクスチャなし)
	 * @param pos 位置
	 * @param width 幅
	 * @param height 高さ
	 */
	public GLModelRect(Context context, Bitmap bitmap, float[] pos, float width, float height) {
		this.context = context;
		this.bitmap = bitmap;
		this.position = pos;
		this.width = width;
		this.height = height;
		updateWorldMatrix();
	}

	@Override
	void initModel() {
		this.shader = new GLShaderHelperRect(context, modelNo);
		if (bitmap != null) {
			makeTexture();
		}
		updateWorldMatrix();
	}

	/**
	 * Four vertices as a triangle strip: bottom-left, top-left, bottom-right, top-right. Seen from
	 * +z this winds clockwise, the side GLRenderer keeps when it culls front faces. Texture v is 1
	 * at the top edge; draw asks the shader to flip it, as GLModelSylinder does.
	 */
	@Override
	void makeLocalCoords(int w, int h) {
		float x = width / 2.0f;
		float y = height / 2.0f;
		vertexCoords = new float[] {
				-x, -y, 0f,
				-x,  y, 0f,
				 x, -y, 0f,
				 x,  y, 0f,
		};
		textureCoords = new float[] {
				0f, 0f,
				0f, 1f,
				1f, 0f,
				1f, 1f,
		};
		vertexBuffer = Utils.makeFloatBuffer(vertexCoords);
		textureBuffer = Utils.makeFloatBuffer(textureCoords);
	}

	@Override
	void updateByRender(float theta, float phi, float fov, float ratio, boolean vrmode, int viewWidth, int viewHeight) {
		updateWorldMatrix();
	}

	@Override
	public void draw(boolean isLeft, float[] view) {
		if (textureChanged) {
			textureChanged = false;
			makeTexture();
		}
		shader.useProgram();

		// Without a bitmap texture 0 is bound, so the rectangle shows black.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture != null ? texture[0] : 0);

		shader.setInvertTexture(!invertTexture);
		((GLShaderHelperRect)shader).setAlpha(-1.0f);
		shader.drawModel3d(isLeft, view, this);
		GLES20.glUseProgram(0);
	}

	@Override
	public float getWidth() {
		return width;
	}

	@Override
	public float getHeight() {
		return height;
	}

	@Override
	public float getDepth() {
		return 0;
	}

	/**
	 * Keeps the model at the same place on screen: the world rotation becomes the inverse of the
	 * view matrix, which already holds the camera position, so position is read in camera space.
	 *
	 * @param cameraPos カメラ座標
	 * @param view ビュー行列
	 */
	public void keepScreenPos(float[] cameraPos, float[] view) {
		Matrix.invertM(worldRotationM, 0, view, 0);
		updateWorldMatrix();
	}

	public boolean isFaceToCamera() {
		return faceToCamera;
	}

	public void setFaceToCamera(boolean faceToCamera) {
		this.faceToCamera = faceToCamera;
	}

	/**
	 * Turns the front (+z) face toward coord, given in the same frame as position: yaw about y,
	 * then pitch about x. A model straight ahead of the camera at (0,0,-d) gets no rotation.
	 *
	 * @param coord 向ける先の座標
	 */
	public void rotateToCoord(float[] coord) {
		float dx = coord[0] - position[0];
		float dy = coord[1] - position[1];
		float dz = coord[2] - position[2];
		float yaw = (float) Math.atan2(dx, dz);
		float pitch = (float) Math.atan2(-dy, Math.sqrt(dx * dx + dz * dz));
		rotateTo(yaw, pitch, rotation[2]);
	}

	/**
	 * Swings the model around the camera to the given yaw, the way the camera turns by that yaw.
	 * The rotation is set, not added, so calling it again with the same yaw keeps the pose.
	 *
	 * @param yawRad カメラの水平角(ラジアン)
	 */
	public void movePosToCameraFace(float yawRad) {
		Matrix.setRotateM(worldRotationM, 0, Utils.radianToDegree(yawRad), 0f, -1f, 0f);
		updateWorldMatrix();
	}

	/**
	 * May be called from any thread; the texture is replaced on the GL thread at the next draw.
	 *
	 * @param bitmap テクスチャ画像
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		textureChanged = true;
	}

	/**
	 * テクスチャ作成(GLスレッドから呼ぶこと). Re-uploads the bitmap into the existing texture
	 * when there is one.
	 */
	protected void makeTexture() {
		Bitmap b = bitmap;
		if (b == null) {
			return;
		}
		if (texture == null) {
			texture = new int[1];
			GLES20.glGenTextures(1, texture, 0);
		}
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);

		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b, 0);

		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
	}
}
