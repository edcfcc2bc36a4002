/*
 * Builds the panorama program, picking the fragment shader from the movie format while always
 * using the same vertex shader. It then points the color sampler at texture unit 1 and lets
 * callers toggle a thumbnail overlay.
 */
package jp.dalrezo.sdk.core;

import android.content.Context;
import android.opengl.GLES20;

import jp.dalrezo.sdk.R;
import jp.dalrezo.sdk.player.PlayerConst;
import jp.dalrezo.sdk.player.Utils;

class GLShaderHelperNormal extends GLShaderHelperBase{
	private int mTexture, mThumbTexture;
	private int iShowThumb;
	private int modelNo;
	
	public GLShaderHelperNormal(Context context, int format,int modelNo) {
		String strVert, strFrag;
		this.modelNo = modelNo;
		// フォーマットに応じてフラグメントシェーダを選択する
		if(format == PlayerConst.MOVIE_FORMAT_TOPBOTTOM){
			strVert = Utils.getProgramFromRaw(context, R.raw.panorama_v);
			strFrag = Utils.getProgramFromRaw(context, R.raw.topbottom_f);
		}else if(format == PlayerConst.MOVIE_FORMAT_180SIDEBYSIDE){
			strVert = Utils.getProgramFromRaw(context, R.raw.panorama_v);
			strFrag = Utils.getProgramFromRaw(context, R.raw.sidebyside_f);
		}else if(format == PlayerConst.MOVIE_FORMAT_180EQUIRECTANGLER){
			strVert = Utils.getProgramFromRaw(context, R.raw.panorama_v);
			strFrag = Utils.getProgramFromRaw(context, R.raw.panorama180_f);
		}else{
			strVert = Utils.getProgramFromRaw(context, R.raw.panorama_v);
			strFrag = Utils.getProgramFromRaw(context, R.raw.panorama_f);
		}
		loadShader(strVert, strFrag);

		mTexture = GLES20.glGetUniformLocation(mProgram, "color");
		mThumbTexture = GLES20.glGetUniformLocation(mProgram, "thumbColor");
		iShowThumb = GLES20.glGetUniformLocation(mProgram, "showThumb");
		GLES20.glUniform1i(mTexture, 1);
	}

	/**
	 * Turning the overlay on also points thumbColor at the texture unit numbered modelNo, for
	 * example unit 3 for model 3. Turning it off leaves that sampler as it was. The program must
	 * already be current.
	 */
	public void setThumb(boolean isShow) {
		if(isShow) {
			GLES20.glUniform1i(iShowThumb, 1);
			GLES20.glUniform1i(mThumbTexture, modelNo);
		} else {
			GLES20.glUniform1i(iShowThumb, 0);
		}
	}
}
