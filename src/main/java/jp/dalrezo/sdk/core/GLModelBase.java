/*
 * Base for renderable models. It holds vertex, texture and index data as arrays and NIO buffers, a
 * bitmap and a visibility flag. Subclasses supply the draw vertex count and world-matrix update.
 */
package jp.dalrezo.sdk.core;

import android.graphics.Bitmap;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

abstract class GLModelBase{

	float[] vertexCoords = null;
	float[] textureCoords = null;
	short[] indexCoords = null;
	
	//頂点バッファ
	protected FloatBuffer vertexBuffer = null;
	protected FloatBuffer textureBuffer = null;
	protected ShortBuffer indexBuffer = null;
	
	protected Bitmap bitmap;
	protected boolean visible = true; 
	
	abstract int getDrawVertexNum();
	abstract void updateWorldMatrix();
	
	FloatBuffer getVertexBuffer(){
		return vertexBuffer;
	}
	
	FloatBuffer getTextureBuffer(){
		return textureBuffer;
	}
	
	ShortBuffer getIndexBuffer(){
		return indexBuffer;
	}
	
	public Bitmap getBitmap(){
		return bitmap;
	}
}
