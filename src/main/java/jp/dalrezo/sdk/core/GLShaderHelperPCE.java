/*
 * Builds the shader program used with MoviePlayerPCE, choosing one of three fragment shaders by
 * movie format. It caches locations for the high-resolution region uniforms, the render type, the
 * thumbnail uniforms and a two-by-four table of YUV texture samplers. setHighTexPosition asks the
 * player to recompute the high-resolution texture region, makes the program current, and uploads
 * the region corners and valid areas for both the main and the loop textures. uniformTexture and
 * setThumb then bind sampler uniforms to texture units and need the program to be current already.
 */
package jp.dalrezo.sdk.core;

import android.content.Context;
import android.opengl.GLES20;

import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.R;
import jp.dalrezo.sdk.player.MoviePlayerPCE;
import jp.dalrezo.sdk.player.PlayerConst;
import jp.dalrezo.sdk.player.PlayerBridge;
import jp.dalrezo.sdk.player.Utils;

class GLShaderHelperPCE extends GLShaderHelperBase {

	private int mThumbTexture;
	private int iShowThumb;
	
	// VR Hmdの処理
	// ＵｎｉｆｏｒｍＨａｎｄＬｅ
	private int hValidTexAreaHandle;
	private int hHRLeftTopHandle;
	private int hHRRightBottomHandle;
	private int loopValidTexAreaHandle;
	private int loopHRLeftTopHandle;
	private int loopHRRightBottomHandle;
	private int renderType;
	
	final private int tex = 2;
	final private int elem = 4;
	final private int[] formats = {GLES20.GL_ALPHA, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_ALPHA, GLES20.GL_ALPHA};
	protected int[][] mTextures;

	public GLShaderHelperPCE(Context context, int format) {
		String strVert, strFrag;
		// フォーマットに応じてフラグメントシェーダを選択する
		if(format == PlayerConst.MOVIE_FORMAT_TOPBOTTOM){
			strVert = Utils.getProgramFromRaw(context, R.raw.panorama_v);
			strFrag = Utils.getProgramFromRaw(context, R.raw.choengine_topbottom_f);
		}else if(format == PlayerConst.MOVIE_FORMAT_180SIDEBYSIDE){
			strVert = Utils.getProgramFromRaw(context, R.raw.panorama_v);
			strFrag = Utils.getProgramFromRaw(context, R.raw.choengine_sidebyside_f);
		}else{
			strVert = Utils.getProgramFromRaw(context, R.raw.panorama_v);
			strFrag = Utils.getProgramFromRaw(context, R.raw.choengine_f);
		}
		loadShader(strVert, strFrag);
		
		// VR Hmdの処理
		// vValidTexArea変数
		hValidTexAreaHandle = GLES20.glGetUniformLocation(mProgram, "vValidTexArea");
		if (hValidTexAreaHandle < 0) {
			Logger.d("NTTEngineView No vValidTexArea in character shader");
		}
        // v_vLeftTopArea変数
		hHRLeftTopHandle = GLES20.glGetUniformLocation(mProgram, "v_vLeftTopArea");
		if (hHRLeftTopHandle < 0) {
			Logger.d("NTTEngineView No v_vLeftTopArea in character shader");
		}
        // v_vRightBottomArea変数
		hHRRightBottomHandle = GLES20.glGetUniformLocation(mProgram, "v_vRightBottomArea");
		if (hHRRightBottomHandle < 0) {
			Logger.d("NTTEngineView No v_vRightBottomArea in character shader");
		}
		
		// vLoopValidTexArea変数
		loopValidTexAreaHandle = GLES20.glGetUniformLocation(mProgram, "vLoopValidTexArea");
		if (loopValidTexAreaHandle < 0) {
			Logger.d("NTTEngineView No vLoopValidTexArea in character shader");
		}
        // v_vLoopLeftTopArea変数
		loopHRLeftTopHandle = GLES20.glGetUniformLocation(mProgram, "v_vLoopLeftTopArea");
		if (loopHRLeftTopHandle < 0) {
			Logger.d("NTTEngineView No v_vLoopLeftTopArea in character shader");
		}
        // v_vLoopRightBottomArea変数
		loopHRRightBottomHandle = GLES20.glGetUniformLocation(mProgram, "v_vLoopRightBottomArea");
		if (loopHRRightBottomHandle < 0) {
			Logger.d("NTTEngineView No v_vLoopRightBottomArea in character shader");
		}
        // renderType
		renderType = GLES20.glGetUniformLocation (mProgram, "renderType");
		Utils.checkGlError("glGetAttribLocation renderType");
		if (renderType == -1) {
			throw new IllegalStateException(
			"Could not get attrib location for renderType");
		}
        // f_force1gan
		m_force1gan = GLES20.glGetUniformLocation (mProgram, "f_force1gan");
		Utils.checkGlError("glGetAttribLocation f_wWidth");
		if (m_force1gan == -1) {
			throw new IllegalStateException(
			"Could not get attrib location for f_wWidth");
		}
		
		// vテクスチャ名前
		String[][] texNms = { {"u_Ytexture", "u_UVtexture", "u_Utexture", "u_Vtexture"}, {"u_YHighTex", "u_UVHighTex", "u_UHighTex", "u_VHighTex"} };
		mTextures = new int [tex][elem];
		for(int i = 0; i < tex; i++) {
			for(int j = 0; j < elem; j++) {
				// ＵｎｉｆｏｒｍＴｅｘｔｕｒｅ
				mTextures[i][j] = GLES20.glGetUniformLocation(mProgram, texNms[i][j]);
				// Missing samplers are only logged; uniformTexture on such an entry writes to
				// location -1 and has no effect.
				if (mTextures[i][j] < 0) {
					// エラー処理
					Logger.d("NTTEngineView No texture in character shader");
				}
			}
		}


		mThumbTexture = GLES20.glGetUniformLocation(mProgram, "thumbColor");
		iShowThumb = GLES20.glGetUniformLocation(mProgram, "showThumb");
	}

	/**
	 * Calls calcHighTexturePosition before reading the getters so the uploaded corners and areas
	 * are the freshly computed ones. Each array supplies one vec2 from offset 0, so only its first
	 * two floats are used.
	 */
	public void setHighTexPosition(MoviePlayerPCE player) {
		
		player.calcHighTexturePosition();
		
		// VR Hmdの処理
		GLES20.glUseProgram(mProgram);
		
		// The render type comes from PlayerBridge's static state, not from the player argument.
		GLES20.glUniform1i(renderType, PlayerBridge.getRenderType());
		
        // v_vLeftTopArea変数
		GLES20.glUniform2fv(hHRLeftTopHandle, 1, player.getLeftTop(), 0);
        // v_vRightBottomArea変数
		GLES20.glUniform2fv(hHRRightBottomHandle, 1, player.getRightBottom(), 0);
		// vValidTexArea変数
		GLES20.glUniform2fv(hValidTexAreaHandle, 1, player.getValidArea(), 0);
		

        // v_vLoopLeftTopArea変数
		GLES20.glUniform2fv(loopHRLeftTopHandle, 1, player.getLoopLeftTop(), 0);
        // v_vLoopRightBottomArea変数
		GLES20.glUniform2fv(loopHRRightBottomHandle, 1, player.getLoopRightBottom(), 0);
		// vLoopValidTexArea変数
		GLES20.glUniform2fv(loopValidTexAreaHandle, 1, player.getLoopValidArea(), 0);
		
	}
	
	/**
	 * slot must be 0..1 and plane 0..3, otherwise the array access throws
	 * ArrayIndexOutOfBoundsException. unit is the texture unit. The program must already be current.
	 */
	public void uniformTexture(int slot, int plane, int unit) {
		GLES20.glUniform1i(mTextures[slot][plane], unit);
	}

	/**
	 * thumb is the texture unit number for thumbColor, so 2 samples unit 2. Hiding only clears
	 * showThumb and leaves the sampler as it was. The program must already be current.
	 */
	public void setThumb(boolean isShow, int thumb) {
		if(isShow) {
			GLES20.glUniform1i(iShowThumb, 1);
			GLES20.glUniform1i(mThumbTexture, thumb);
		} else {
			GLES20.glUniform1i(iShowThumb, 0);
		}
	}
}
