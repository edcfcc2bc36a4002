/*
 * Builds an icon program from the panorama vertex shader and the eyeclick fragment shader, samples
 * color from texture unit 0, and starts alpha at -1.
 */
package jp.dalrezo.sdk.core;

import android.content.Context;
import android.opengl.GLES20;

import jp.dalrezo.sdk.R;
import jp.dalrezo.sdk.player.Utils;

//凝視モードで使用される表記用アイコンシェーダクラス
class GLShaderHelperRect extends GLShaderHelperBase {
	private int mTexture;
	private int modelNo;
	private int mAlpha;
	
	public GLShaderHelperRect(Context context, int modelNo) {
		this.modelNo = modelNo;
		loadShader(Utils.getProgramFromRaw(context, R.raw.panorama_v), Utils.getProgramFromRaw(context, R.raw.eyeclick_f));

		// Leaves texture unit 0 active for any glBindTexture that follows.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		mTexture = GLES20.glGetUniformLocation(mProgram, "color");
		mAlpha = GLES20.glGetUniformLocation(mProgram, "alpha");
		
		GLES20.glUniform1i(mTexture, 0);
		GLES20.glUniform1f(mAlpha, -1.0f);
	}
	
	@Override
	public void useProgram() {
		GLES20.glUseProgram(mProgram);
	}
	
	// VR モードアイコンアルファ値
	public void setAlpha(float alpha) {
		GLES20.glUniform1f(mAlpha, alpha);
	}
}
