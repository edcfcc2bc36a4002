/*
 * Builds a curved screen: a part of a circle of radius radius, spanning roundDegree degrees,
 * centred on -Z and height units tall, split into segW by segH cells and textured from the bitmap.
 * makeLocalCoords creates a vertex grid, links it with an index list and copies each indexed
 * vertex into flat vertex and texture arrays, so both the expanded arrays and the index buffer are
 * filled. initModel needs a current GL context and a bitmap, and must run before draw.
 */
package jp.dalrezo.sdk.core;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.player.Utils;

public class GLModelSylinder extends GLModelBase3D {
	protected GLShaderHelperBase shader;
	protected Context context;
	
	protected int texture[];
	
	private float radius = 1.0f;
	private float roundDegree = 150.0f;
	private float height = 1.0f;
	
	private int segW = 64;
	private int segH = 64;
	
	
	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param position 位置
	 * @param mRadius 半径
	 * @param roundDegree 曲率
	 * @param height 高さ
	 */
	public GLModelSylinder(Context context, float[] position, float mRadius, float roundDegree, float height) {
	
		this.context = context;
		this.position = position;
		this.radius = mRadius;
		this.roundDegree = roundDegree;
		this.height = height;
	}
	
	@Override
	public void initModel() {
		this.shader = new GLShaderHelperRect(context, modelNo);
		makeTexture();
		updateWorldMatrix();
	}

	@Override
	public void makeLocalCoords(int viewWidth, int viewHeight) {
		// Rows run from y = +height/2 down to -height/2, and columns from -roundDegree/2 to
		// +roundDegree/2 in degrees; with 150° and segW 64, each step is 2.34375°, starting at
		// -75°.
		float rowY = height / 2.0f;
		float rowHeight = height / segH;
		float roundStep = roundDegree / segW;
		
		float roundStart = -roundDegree / 2.0f;
		
		float vertices[] = new float[(segH + 1) * (segW + 1) * 3];
		float textures[] = new float[(segH + 1) * (segW + 1) * 2];
		// Each quad takes 4 indices and each row but the last 4 more, so 4 fewer than segH*(segW+1)*4.
		vertexCoords = new float[(segH * (segW + 1) - 1) * 4 * 3];
		indexCoords  = new short[(segH * (segW + 1) - 1) * 4];
		textureCoords = new float[(segH * (segW + 1) - 1) * 4 * 2];
		
		int ii = 0;
		Logger.d("Sylinder radius:" + radius);

		// 頂点を定義
		for (int iy = 0; iy <= segH; ++iy) {
			// 以下roundDegreeは仮想球形体の曲率を指定しその球体で見て角度をずらしながら点を定義している
			float round = roundStart;
			for (int ix = 0; ix <= segW; ++ix) {
				// x = r·sin and z = -r·cos put the middle of the arc at (0, y, -r), facing the
				// origin.
				float x  = radius * (float) Math.sin(Math.toRadians(round));
				float y = rowY;
				float z = radius * -(float) Math.cos(Math.toRadians(round));
				vertices[ii * 3 + 0] = x;
				vertices[ii * 3 + 1] = y;
				vertices[ii * 3 + 2] = z;
				
				float u = (1.0f / segW) * ix;
				// v is 0 on the top row and 1 on the bottom row.
				float v = (1.0f / segH) * iy;
				textures[ii * 2 + 0] = u;
				textures[ii * 2 + 1] = v;
				round += roundStep;
				ii++;
			}
			rowY -= rowHeight;
		}
		
		int current = 0; 
		int index = 0;
		// 頂点と頂点をつなぎ合わせる順番を定義
		for (int f = 0; f < segH; ++f) {
			for (int n = 0; n < segW; ++n) {
				// ABCとつなぎ合わせれば1面、BCDとつなぎあわせれば1面
				// A B
				// C D
				current = f * (segW + 1) + n;

				// Emits A, B, C, D for each quad, where C and D sit segW + 1 further on in the
				// next row. The short cast needs (segH+1)·(segW+1) ≤ 32767; the default is 4225.
				indexCoords[index++] = (short)current;
				indexCoords[index++] = (short)(current + 1);
				indexCoords[index++] = (short)(segW + current + 1);
				indexCoords[index++] = (short)(segW + current + 1 + 1); 
				
				
				// 行の終わりで縮退ポリゴンを挟んで次の行の先頭につなぐ
				if (n == segW - 1 && f < segH - 1) {
					// D, next row start, D, next row start: these four entries are the 4 per row
					// counted in the array sizes.
					indexCoords[index++] = (short)(segW + current + 1 + 1); 
					indexCoords[index++] = (short)((f + 1) * (segW + 1));
					indexCoords[index++] = (short)(segW + current + 1 + 1); 
					indexCoords[index++] = (short)((f + 1) * (segW + 1));
					Logger.d("縮退：" + (segW + current + 1 + 1) + " " + ((f + 1) * (segW + 1)));
				} 
			}
		}
		
		// Expands the index list: entry i copies vertex indexCoords[i], so vertexCoords follows
		// index order and is longer than vertices.
		for (int i = 0; i < indexCoords.length; i++) {
			vertexCoords[i * 3 + 0] = vertices[indexCoords[i] * 3 + 0];
			vertexCoords[i * 3 + 1] = vertices[indexCoords[i] * 3 + 1];
			vertexCoords[i * 3 + 2] = vertices[indexCoords[i] * 3 + 2];
			
			textureCoords[i * 2 + 0] = textures[indexCoords[i] * 2 + 0];
			textureCoords[i * 2 + 1] = textures[indexCoords[i] * 2 + 1];
		}
		
		vertexBuffer  = Utils.makeFloatBuffer(vertexCoords);
		textureBuffer = Utils.makeFloatBuffer(textureCoords);
		indexBuffer = Utils.makeShortBuffer(indexCoords);
	}

	
	@Override
	public void draw(boolean isLeft ,float[] view) {
		shader.useProgram();
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
		
		// The shader gets the negation of invertTexture, as in the sphere.
		shader.setInvertTexture(!invertTexture);
		((GLShaderHelperRect)shader).setAlpha(-1.0f);
		shader.drawModel3d( isLeft, view, this);
		GLES20.glUseProgram(0);

	}
	
	@Override
	public void updateByRender(float theta, float phi, float fov, float ratio, boolean vrmode, int viewWidth, int viewHeight) {
		// Only the world matrix is refreshed; the mesh comes from makeLocalCoords.
		updateWorldMatrix();
	}

	@Override
	public float getWidth() {
		return radius * 2;
	}

	
	@Override
	public float getHeight() {
		return height;
	}

	
	@Override
	public float getDepth() {
		return radius * 2;
	}
	
	int getTexture() {
		return texture[0];
	}

	
	void setTexture(int[] texture) {
		this.texture = texture;
	}
	
	/**
	 * テクスチャ作成
	 */
	protected void makeTexture() {
		// テクスチャを生成.
		texture = new int[1];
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
