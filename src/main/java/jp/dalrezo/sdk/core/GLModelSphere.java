/*
 * Builds and draws a textured sphere of radius mRadius around position, and makes it a focus
 * target for the aiming scope. initModel creates the shader, uploads the bitmap as a GL texture
 * and prepares the FocusHandler. makeLocalCoords builds the mesh, mapping the texture as an
 * equirectangular image or as a fisheye disc. Each frame, updateByRender tests whether the origin
 * lies inside the sphere; that cached result turns the sphere, sets the texture flip and, in
 * collision, blocks focus while inside.
 */
package jp.dalrezo.sdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.ArrayList;

import jp.dalrezo.sdk.player.PlayerConst;
import jp.dalrezo.sdk.player.Utils;

/**
 * 球体モデル
 *
 */
public class GLModelSphere extends GLModelBase3D implements Focusable {
	protected GLShaderHelperBase shader;
	protected Context context;
	
	protected int texture[];
	
	protected float mRadius = 100; // Sphere radius
	private int segW = 64;
	private int segH = 48;
	
	/**
	 * Cached result of the last cameraIsInside(float[]) call. It starts true, so collision reports
	 * no focus until updateByRender has found the camera outside.
	 */
	boolean isCameraInside = true;
	protected int textureFormat = PlayerConst.MOVIE_FORMAT_EQUIRECTANGLER;
	
	protected float fishEyeFov = 0.0f;
	
	protected boolean resetShader = false;
	protected FocusHandler focus = null;
	
	// 移動可能範囲
	float leftEdge = 0.0f;
	/**
	 * Box edges taken from position and mRadius, fixed in the constructor; later changes to the
	 * position array do not move them.
	 */
	float topEdge = 0.0f;
	float rightEdge= 0.0f;
	float bottomEdge = 0.0f;
	float frontEdge = 0.0f;

	/**
	 * While true, collision reports no focus without running the ray test.
	 */
	protected boolean moving = false;
	
	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param position 位置
	 * @param mRadius 半径
	 * @param bitmap Bitmap
	 * @param textureFormat テクスチャフォーマット
	 * @param fishEyeFov テクスチャがFishEye画像の場合、その視野角の大きさ
	 */
	public GLModelSphere(Context context, float[] position, float mRadius, Bitmap bitmap, int textureFormat, float fishEyeFov) {
		this.context = context;
		
		this.position = position;
		this.mRadius = mRadius;
		this.bitmap = bitmap;
		this.textureFormat = textureFormat;
		// MULTILIVE is mapped as equirectangular.
		if (textureFormat == PlayerConst.MOVIE_FORMAT_MULTILIVE) {
			this.textureFormat = PlayerConst.MOVIE_FORMAT_EQUIRECTANGLER;
		}
		this.fishEyeFov = fishEyeFov;
		
		leftEdge = position[0] -mRadius;
		topEdge = position[1] -mRadius;
		rightEdge = position[0] +mRadius;
		bottomEdge= position[1] +mRadius;
		frontEdge = position[2] +mRadius;

		focus = new FocusHandler(context, this);
		rotate((float)Math.PI / 2.0f, 0, 0);
	}



	
	@Override
	public void initModel() {
		// Needs a current GL context, and must run before draw, since draw uses shader and
		// texture[0].
		this.shader = new GLShaderHelperRect(context, modelNo);
		makeTexture();
		updateWorldMatrix();
		focus.initModel();
	}

	@Override
	public void makeLocalCoords(int viewWidth, int viewHeight) {
		// Each quad emits at most 4 vertices, so 6 per quad always fits. viewWidth and viewHeight
		// only reach the focus mesh.
		int max = segW * segH;
		float vertices[] = new float[max * 3 * 6];
		float textures[] = new float[max * 2 * 6];
		
		ArrayList<ArrayList<Float>> vertxArray = new ArrayList<ArrayList<Float>>();
		ArrayList<ArrayList<Float>> textureArray = new ArrayList<ArrayList<Float>>();

		ArrayList<ArrayList<Integer>> indexVTn = new ArrayList<ArrayList<Integer>>();
		ArrayList<ArrayList<ArrayList<Float>>> indexTn = new ArrayList<ArrayList<ArrayList<Float>>>();	
		// Builds a (segH+1) by (segW+1) grid, 49 by 65 by default, with a = i/segW as longitude
		// and b = j/segH as the angle from the pole. The last column repeats the first column's
		// position so u can run from 1 down to 0 across the seam.
		for (int j = 0; j <= segH; ++j) {
			ArrayList<Integer> tmpVA = new ArrayList<Integer>();
			ArrayList<ArrayList<Float>> tmpTA = new ArrayList<ArrayList<Float>>();
			for (int i = 0; i <= segW; ++i ) {
				float a = (float) i / segW; //
				float b = (float) j / segH; //
				ArrayList<Float> vertextmp = new ArrayList<Float>();
				// FISHEYE_EXT puts the poles on Z (z = R·cos πb); every other format puts them on
				// Y (y = R·cos πb).
				if (textureFormat == PlayerConst.MOVIE_FORMAT_FISHEYE_EXT) {
					vertextmp.add((float) (mRadius * Math.sin(Math.PI * b) * Math.sin(2 * Math.PI * a)));
					vertextmp.add((float) (-mRadius * Math.sin(Math.PI * b) * Math.cos(2 * Math.PI * a)));
					vertextmp.add((float) (mRadius * Math.cos(Math.PI * b)));
				} else {
					vertextmp.add((float) (-mRadius * Math.cos(0 + 2 * Math.PI * a) * Math.sin(0 + Math.PI * b)));
					vertextmp.add((float) (mRadius * Math.cos(0 + Math.PI * b)));
					vertextmp.add((float) (mRadius * Math.sin(0 + 2 * Math.PI * a) * Math.sin(0 + Math.PI * b)));
				}
								
				vertxArray.add(vertextmp);
				tmpVA.add(vertxArray.size() - 1);
				ArrayList<Float> texturetmp = new ArrayList<Float>();	
				
				if (textureFormat == PlayerConst.MOVIE_FORMAT_FISHEYE || textureFormat == PlayerConst.MOVIE_FORMAT_FISHEYE_EXT) {
					float x = 0.0f;
					float y = 0.0f;
					float fovRadian = Utils.degreeToRadian(fishEyeFov);
					// θ = πj/segH is the angle from the pole. Rings with 2θ ≤ fov map to a disc of
					// radius θ/fov ≤ 0.5 around (0.5, 0.5); for example, fov 180° and j = 12 give
					// θ = π/4 and radius 0.25. Rings beyond that keep x = y = 0, which is texture
					// point (1, 0).
					if (Math.PI * j * 2 / segH <= fovRadian) {
						
						x = (float) (0.5 + (Math.PI * j * 0.5f * 2 / segH) / fovRadian * Math.sin(Math.PI * i * 2 / segW));
						y = (float) ((Math.PI * j * 0.5f * 2 / segH) / fovRadian * Math.cos(Math.PI * i * 2 / segW) + 0.5);
					}
					
					texturetmp.add((1.0f - x));
					texturetmp.add(y);
				} else {
					texturetmp.add(1.0f - a);	
					texturetmp.add(b);	
				}
				tmpTA.add(texturetmp);
				textureArray.add(texturetmp);
			
			}
			indexVTn.add(tmpVA);
			indexTn.add(tmpTA);		
		}
		
		ArrayList<ArrayList<Float>> indexList = new ArrayList<ArrayList<Float>>();
		
		int c = 0;
		// Flattens the grid into one zigzag sequence. Each quad adds only nextRow[i] and row[i+1];
		// the first quad of a row also adds row[0] twice, and the last quad adds nextRow[segW]
		// twice. A full row therefore gives 4 + 2·62 + 4 = 132 vertices.
		for (int j = 0; j < segH; ++j) {
			for (int i = 0; i < segW; ++i ) {
				indexList = new ArrayList<ArrayList<Float>>();
				
				ArrayList<Float> vertextmp = new ArrayList<Float>();
				
				// 0 2
				// 1 3
				ArrayList<Integer> row = indexVTn.get((j));
				ArrayList<Integer> nextRow = indexVTn.get((j + 1));
				
				int nums[] = new int[] {
						row.get(i),
						nextRow.get(i),
						row.get(i + 1),
						nextRow.get(i + 1)
				};
				
				boolean onPole = false;
				boolean firstInRow = false;
				// Compares nums[2]'s y exactly with the radius. In the Y-pole layout this holds on
				// row j = 0, where cos 0 = 1, so the first quad drops its leading doubled vertex
				// and that row gives 130. The default mesh then totals 130 + 47·132 = 6334
				// vertices.
				if (Math.abs(vertxArray.get(nums[2]).get(1)) == Math.abs(mRadius)) {
					// Y軸の極点を含む場合
					onPole = true;
				}
								
				if (i == 0) {
					firstInRow = true;
				} 
				
				boolean lastInRow = false;
				if (i == segW - 1) {
					lastInRow = true;
				}
				
				for (int x = 0; x < nums.length; x++) {
					boolean skip = false;
					if (x == 0) {
						if (onPole) {
							skip = true;
						} else if (!firstInRow) {
							skip = true;
						}
					}
					
					if (x == 3) {
						if (!lastInRow) {
							skip = true;
						}
					}
					
					if (skip) {
						continue;
					}
					
					int num = nums[x];
					
					vertextmp = new ArrayList<Float>();
					vertextmp.add(vertxArray.get(num).get(0));
					vertextmp.add(vertxArray.get(num).get(1));
					vertextmp.add(vertxArray.get(num).get(2));
					vertextmp.add(textureArray.get(num).get(0));
					vertextmp.add(textureArray.get(num).get(1));
					indexList.add(vertextmp);
					
					boolean repeat = false;
					if (x == 0) {
						if (firstInRow) {
							repeat = true;
						}
					}
					
					if (x == 3) {
						if (lastInRow) {
							repeat = true;
						}
					}
					
					if (repeat) {
						indexList.add(vertextmp);
					}
					
				}
				
				for (ArrayList<Float> arrayList : indexList) {
					vertices[c * 3 + 0] = arrayList.get(0);
					vertices[c * 3 + 1] = arrayList.get(1);
					vertices[c * 3 + 2] = arrayList.get(2);
					
					textures[c * 2 + 0] = arrayList.get(3);
					textures[c * 2 + 1] = arrayList.get(4);
					c++;
				}
				
				
			}
		}
		
		vertexCoords = new float[c * 3];
		textureCoords = new float[c * 2];
		
		for (int i = 0; i < vertexCoords.length; i++) {
			
			vertexCoords[i] = vertices[i];
		}
		
		for (int i = 0; i < textureCoords.length; i++) {
			
			textureCoords[i] = textures[i];
		}
		
		
		// No index buffer is made, so the buffers hold vertices in the order built above.
		vertexBuffer  = Utils.makeFloatBuffer(vertexCoords);
		textureBuffer = Utils.makeFloatBuffer(textureCoords);
		focus.makeLocalCoords(viewWidth, viewHeight);
	}

	
	@Override
	public void draw(boolean isLeft ,float[] view) {
		shader.useProgram();
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
		
		// Sends the negation of invertTexture, which updateByRender sets to the inside test, so a
		// camera inside gives false.
		shader.setInvertTexture(!invertTexture);
		((GLShaderHelperRect)shader).setAlpha(-1.0f);
		shader.drawModel3d( isLeft, view, this);
		GLES20.glUseProgram(0);

	}
	
	@Override
	public void updateByRender(float theta, float phi, float fov, float ratio, boolean vrmode, int viewWidth, int viewHeight) {
		// The camera is taken as the world origin. When it is outside, rotationEx[0] = π turns the
		// sphere half a revolution, and the matrix is rebuilt afterwards so the change shows this
		// frame.
		boolean cameraIn = cameraIsInside(new float[] { 0, 0, 0 });
		if (cameraIn == false) {
			this.rotationEx[0] = (float) Math.PI;
		} else {
			this.rotationEx[0] = 0.0f;
		}
		updateWorldMatrix();
		// どんなカメラポジションでも内側からみたようなテスクチャになるようにする
		setInvertTexture(cameraIn);
	}


	@Override
	public boolean isFocusNow() {
		return focus.isFocusNow();
	}
	
	@Override
	public void setOnFocusClickListener(OnFocusClickListener listener) {
		focus.setOnFocusClickListener(listener);		
	}

	
	@Override
	public GLModelProgressBar getProgressModel() {
		return focus.getProgressModel();
	}

	/**
	 * whether being focused or not.
	 * @param scope scope model
	 * @return true if focused
	 */
	@Override
	public boolean collision(GLModelScope scope) {
		// Uses the inside flag cached by the last updateByRender. Both early returns leave
		// FocusHandler's previous state as it was; only the ray test updates it.
		if (cameraIsInside()) {
			// 内部では反応しない
			return false;
		}
		
		if (moving) {
			return false;
		}
		boolean isFocusNow = CollisionRaySphere.decide(scope, this);
		focus.setFocusNow(isFocusNow);
		return isFocusNow;
	}
	
	
	/**
	 * Starts false, so the scope skips this sphere until setFocusValid(true) is called.
	 */
	private boolean focusValid;
	@Override
	public boolean isFocusValid() {
		return focusValid;
	}
	
	@Override
	public void setFocusValid(boolean focusValid) {
		this.focusValid = focusValid;		
	}
	
	/**
	 * Width, height and depth all report the diameter.
	 */
	@Override
	public float getWidth() {
		return mRadius * 2;
	}

	
	@Override
	public float getHeight() {
		return mRadius * 2;
	}

	
	@Override
	public float getDepth() {
		return mRadius * 2;
	}
	
	int getTexture() {
		return texture[0];
	}

	
	void setTexture(int[] texture) {
		this.texture = texture;
	}
	
	/**
	 * カメラ、メイン点のカプセルに対する内外判定
	 *
	 * @return 内外判定
	 */
	public boolean cameraIsInside() {
		return isCameraInside;
	}

	/**
	 * カメラとカプセル移動可能範囲の内外判定
	 * @param cameraPos カメラ座標
	 * 
	 * @return 内外判定
	 */
	public boolean cameraIsInside(float[] cameraPos) {
		// Straight-line distance, and only strictly less than the radius counts as inside. With
		// position (0, 0, -150) and radius 100, the origin is 150 away, so it is outside.
		// Overwrites the cached flag.
		double distance = Math.sqrt( (position[0] - cameraPos[0]) * (position[0] - cameraPos[0]) + (position[1] - cameraPos[1])
				* (position[1] - cameraPos[1]) + (position[2] - cameraPos[2]) * (position[2] - cameraPos[2]));
		isCameraInside = (distance < mRadius);
		return isCameraInside;
	}

	/**
	 * テクスチャ作成
	 */
	protected void makeTexture() {
		// テクスチャを生成.
		texture = new int[1];
		// Needs a current GL context and a non-null bitmap. No mipmaps are built, and the NEAREST
		// min filter does not need them.
		GLES20.glGenTextures(1, texture, 0);
		GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, texture[0] );
		
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

		GLES20.glTexParameteri ( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
		GLES20.glTexParameteri ( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
	}

	
}
