/*
 * Builds a program from the shared panorama vertex shader and the multi fragment shader, points
 * its color sampler at texture unit 1, and lets callers set its ident uniform while the program is
 * current.
 */
package jp.dalrezo.sdk.core;

import android.content.Context;
import android.opengl.GLES20;

import jp.dalrezo.sdk.R;
import jp.dalrezo.sdk.player.Utils;

//multi_fを使用するシェーダクラス
class GLShaderHelperMulti extends GLShaderHelperBase {
	private int mTexture;
	private int mIdent;
	
	public GLShaderHelperMulti(Context context, int modelNo) {
		loadShader(Utils.getProgramFromRaw(context, R.raw.panorama_v), Utils.getProgramFromRaw(context, R.raw.multi_f));
		mTexture = GLES20.glGetUniformLocation(mProgram, "color");
		mIdent = GLES20.glGetUniformLocation(mProgram, "ident");

		GLES20.glUniform1i(mTexture, 1);
	}
	
	public void setIdent(int ident) {
		GLES20.glUniform1i(mIdent, ident);
	}
}
