/*
 * Compiles a vertex and fragment shader pair into one GL program, caches its uniform and attribute
 * locations, and draws textured triangle-strip models in mono or side-by-side stereo. Each
 * subclass calls loadShader from its constructor. loadShader leaves the program current, so the
 * subclass's own uniform setup that follows lands on it. The viewport size is static and shared by
 * every helper, so setViewport has to run before drawModel3d. Setters write to whichever program
 * is current, so for those that do not call useProgram themselves, the caller must call it first.
 */
package jp.dalrezo.sdk.core;

import android.opengl.GLES20;

import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.player.Utils;

/**
 * フラグメントシェーダ、頂点シェーダの管理をするベースクラス。<br>
 *
 * @internal
 *
 */
public abstract class GLShaderHelperBase  {
	/**
	 * Program handle from Utils.createProgram; loadShader throws on 0, so after construction it is
	 * nonzero.
	 */
	protected int mProgram;
	protected int uniLocVPMatrix;
	protected int uniLocWDMatrix;
	protected int uniLocLeftEyeTopBottom;
	protected int uniLocRightEyeTopBottom;
	protected int uniLocLeftEyeSideBySide;
	protected int uniLocRightEyeSideBySide;
	/**
	 * Locations of the eye index, single-image switch, invert switch and movie format uniforms;
	 * all but the invert one must exist or loadShader throws.
	 */
	protected int m_eye;
	protected int m_force1gan;
	protected int m_invertTexture;
	protected int m_movieFormat;
	protected int attLocPosition;
	protected int attLocTexCoord;

	protected void loadShader(String vsProgram, String fsProgram){
		mProgram = Utils.createProgram(vsProgram, fsProgram);
		if(mProgram == 0){
			Logger.d("GLShaderHelperNormal shader program make failed..");
			throw new IllegalStateException();
		}
		// Made current here because glUniform calls, including the four eye matrices at the end,
		// write only to the current program.
		GLES20.glUseProgram(mProgram);
		uniLocVPMatrix = GLES20.glGetUniformLocation(mProgram, "vpMatrix");
		uniLocWDMatrix = GLES20.glGetUniformLocation(mProgram, "wMatrix");
		uniLocLeftEyeTopBottom = GLES20.glGetUniformLocation(mProgram, "leftTopBottom");
		uniLocRightEyeTopBottom = GLES20.glGetUniformLocation(mProgram, "rightTopBottom");
		uniLocLeftEyeSideBySide = GLES20.glGetUniformLocation(mProgram, "leftSideBySide");
		uniLocRightEyeSideBySide = GLES20.glGetUniformLocation(mProgram, "rightSideBySide");
		m_eye = GLES20.glGetUniformLocation(mProgram, "eye");
		m_force1gan = GLES20.glGetUniformLocation (mProgram, "f_force1gan");
		m_movieFormat = GLES20.glGetUniformLocation (mProgram, "movieFormat");
		Utils.checkGlError("glGetAttribLocation f_wWidth");
		if (m_eye == -1) {
			throw new IllegalStateException(
			"Could not get attrib location for m_eye");
		}
		if (m_force1gan == -1) {
			throw new IllegalStateException(
			"Could not get attrib location for f_force1gan");
		}
		if (m_movieFormat == -1) {
			throw new IllegalStateException(
			"Could not get attrib location for m_movieFormat");
		}
		// The matrix locations are only logged when absent; glUniform on location -1 is silently
		// ignored, so drawing still proceeds.
		if (uniLocVPMatrix < 0) {
			Logger.d("No modelViewProjectionMatrix in character shader");
		} else {
			if (uniLocWDMatrix < 0) {
				Logger.d("No modelViewProjectionMatrix in character shader");
			}
		}

		attLocPosition = GLES20.glGetAttribLocation(mProgram, "position");
		Utils.checkGlError("glGetAttribLocation position");
		if (attLocPosition == -1) {
			throw new IllegalStateException(
			"Could not get attrib location for position");
		}
		attLocTexCoord = GLES20.glGetAttribLocation(mProgram, "textureCoord");
		Utils.checkGlError("glGetAttribLocation texcoord");
		if (attLocTexCoord == -1) {
			throw new IllegalStateException(
			"Could not get attrib location for texcoord");
		}
		// Not checked, so setInvertTexture has no effect if the shader lacks this uniform.
		m_invertTexture = GLES20.glGetUniformLocation (mProgram, "i_invertTexture");

		// Read row by row as written, the top-bottom arrays halve the second component, and the
		// right one adds half the fourth. With a fourth component of 1, 0.4 becomes 0.2 for the
		// left eye and 0.7 for the right. The side-by-side arrays shift the first component by
		// -0.25 or +0.25, so 0.5 becomes 0.25 or 0.75. With transpose false, GL takes the arrays
		// column by column, so their effect depends on the multiplication order in the shader.
		float leftTopBottom[] = {
				1f, 0f, 0f, 0f,
				0f, 0.5f, 0f, 0f,
				0f, 0f, 1f, 0f,
				0f, 0f, 0f, 1f,
		};
		float rightTopBottom[] = {
				1f, 0f, 0f, 0f,
				0f, 0.5f, 0f, 0.5f,
				0f, 0f, 1f, 0f,
				0f, 0f, 0f, 1f,
		};
		float leftSideBySide[] = {
				1f, 0f, 0f, -0.25f,
				0f, 1f, 0f, 0f,
				0f, 0f, 1f, 0f,
				0f, 0f, 0f, 1f,
		};
		float rightSideBySide[] = {
				1f, 0f, 0f, 0.25f,
				0f, 1f, 0f, 0f,
				0f, 0f, 1f, 0f,
				0f, 0f, 0f, 1f,
		};
		GLES20.glUniformMatrix4fv(uniLocLeftEyeTopBottom, 1, false, leftTopBottom, 0);
		GLES20.glUniformMatrix4fv(uniLocRightEyeTopBottom, 1, false, rightTopBottom, 0);
		GLES20.glUniformMatrix4fv(uniLocLeftEyeSideBySide, 1, false, leftSideBySide, 0);
		GLES20.glUniformMatrix4fv(uniLocRightEyeSideBySide, 1, false, rightSideBySide, 0);

	}

	/**
	 * Draws nothing when the model has no vertex buffer. Positions are read as 3 tightly packed
	 * floats and texture coordinates as 2. The uniforms go to the current program, so useProgram
	 * must have been called for this helper first.
	 */
	public void drawModel3d(boolean stereo, float[] mVPMatrix, GLModelBase3D model ) {
		if(model.getVertexBuffer() == null){
			return;
		}
		Utils.checkGlError("drawModel3d start");
		GLES20.glEnableVertexAttribArray(attLocPosition);
		GLES20.glEnableVertexAttribArray(attLocTexCoord);
		GLES20.glVertexAttribPointer(attLocPosition, 3, GLES20.GL_FLOAT, false, 0, model.getVertexBuffer());
		GLES20.glVertexAttribPointer(attLocTexCoord, 2, GLES20.GL_FLOAT, false, 0, 	model.getTextureBuffer());
		Utils.checkGlError("drawModel3d attrbpointer");
		GLES20.glUniformMatrix4fv(uniLocVPMatrix, 1, false, mVPMatrix, 0);				
		GLES20.glUniformMatrix4fv(uniLocWDMatrix, 1, false, model.getWorldMatrix(), 0);	
		Utils.checkGlError("drawModel3d unimat");
		if(stereo){
			GLES20.glUniform1i(m_eye, 1);
			// Stereo draws the same strip twice, eye 1 into the left half and eye 2 into the
			// right. Integer halving of an odd width such as 1921 gives two 960-pixel halves and
			// leaves the last column unused.
			GLES20.glViewport(0, 0, viewportWidth/2, viewportHeight);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, model.getDrawVertexNum());
			GLES20.glUniform1i(m_eye, 2);
			GLES20.glViewport(viewportWidth/2, 0, viewportWidth/2, viewportHeight);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, model.getDrawVertexNum());
		}else{
			GLES20.glUniform1i(m_eye, 1);
			GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, model.getDrawVertexNum());
		}
		Utils.checkGlError("drawModel3d draw array");
		// Unbinds the 2D texture and disables both attribute arrays so that neither is left
		// enabled for later draws.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glDisableVertexAttribArray(attLocPosition);
		GLES20.glDisableVertexAttribArray(attLocTexCoord);
		Utils.checkGlError("drawModel3d unbind");		
	}

	/**
	 * シェーダプログラムを状態遷移させる。<br>
	 */
	public void useProgram(){
		GLES20.glUseProgram(mProgram);
	}	

	/**
	 * 左右同じ画像のモードに切り替える。<br>
	 * @param enable true:左右同じ画像のモードに切り替える。<br>
	 *                false:通常状態に変更
	 */
	public void setForce1gan(boolean enable){
		useProgram();
		if(enable){
			GLES20.glUniform1i(m_force1gan, 1);
		}else {
			GLES20.glUniform1i(m_force1gan, 0);
		}
	}

	/**
	 * 上下逆の画像を補正するかのモードに切り替える。<br>
	 * @param enable true:補正する<br>
	 *               false:補正しない
	 */
	public void setInvertTexture(boolean enable){
		useProgram();
		if(enable){
			GLES20.glUniform1i(m_invertTexture, 1);
		}else {
			GLES20.glUniform1i(m_invertTexture, 0);
		}
	}
	
	/**
	 * 使用している動画フォーマットを設定する。<br>
	 * @param format フォーマットの種類
	 */
	public void setMovieFormat(int format) {
		GLES20.glUniform1i(m_movieFormat, format);
	}

	/**
	 * Shared by every helper instance; both stay 0 until setViewport is called, and that gives a
	 * zero-size viewport.
	 */
	private static int viewportWidth, viewportHeight;
	/**
	 * ビューポートのwidth,heightを設定する。<br>
	 * @param wWidth width
	 * @param wHeight height
	 */
	public static void setViewport(int wWidth, int wHeight){
		viewportWidth = wWidth;
		viewportHeight = wHeight;
	}
 
}
