package jp.dalrezo.sdk.core;

import android.content.Context;
import android.opengl.GLES20;

import jp.dalrezo.sdk.common.MoviePlayerData;
import jp.dalrezo.sdk.player.MoviePlayerBase;
import jp.dalrezo.sdk.player.MoviePlayerPCE;
import jp.dalrezo.sdk.player.PlayerConst;
import jp.dalrezo.sdk.player.Utils;

/**
 * パノラマ配信エンジン(MoviePlayerPCE)の動画を球体へマッピングするGLモデル
 *
 * The player hands over decoded YUV planes instead of a SurfaceTexture. They are uploaded as
 * GLTextureForUnity does: two slots (0 low resolution, 1 the high-resolution patch) of four
 * planes (Y, UV, U, V); slot i plane j sits on texture unit i*4+j.
 */
public class GLModelMoviePCE extends GLModelMovie {
	private static final int TEX = 2;
	private static final int ELEM = 4;

	private MoviePlayerPCE player;
	private GLTextureForUnity planes;

	GLModelMoviePCE(Context c, MoviePlayerData data) {
		super(c, data);
	}

	/**
	 * 動画テクスチャ描画に関する初期化を行う.
	 */
	@Override
	public void initModel() {
		if (bitmap != null) this.makeTexture();

		player = new MoviePlayerPCE(context, playerData);
		makePlanes();
		shader = new GLShaderHelperPCE(context, playerData.movieFormat);

		focus.initModel();
	}

	private void makePlanes() {
		planes = new GLTextureForUnity(player);
		planes.initTextureForUnity();
	}

	@Override
	public void updateByRender(float theta, float phi, float fov, float ratio, boolean vrmode, int viewWidth, int viewHeight) {
		super.updateByRender(theta, phi, fov, ratio, vrmode, viewWidth, viewHeight);

		// resetPlayer only sets this flag, so the planes and the shader are rebuilt here on the GL
		// thread; the plane sizes follow the new stream.
		if (resetShader) {
			resetShader = false;
			GLES20.glDeleteTextures(TEX * ELEM, planes.getUnityTexturePtrs(), 0);
			makePlanes();
			shader = new GLShaderHelperPCE(context, playerData.movieFormat);
		}
		GLShaderHelperPCE pce = (GLShaderHelperPCE) shader;
		pce.useProgram();

		if (showThumbnail) {
			pce.setThumb(true, 0);
		} else {
			pce.setThumb(false, 0);
			// Takes the frame due at the current PTS and uploads its planes when there is one;
			// otherwise the textures keep the last frame.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			planes.buildTextureForUnity(player.handleTexture());
			Utils.checkGlError("buildTexture");
			// Where the high-resolution patch lies in the panorama; this runs useProgram itself.
			pce.setHighTexPosition(player);
		}

		if (getMovieFormat() == PlayerConst.MOVIE_FORMAT_TOPBOTTOM || getMovieFormat() == PlayerConst.MOVIE_FORMAT_180SIDEBYSIDE) {
			shader.setForce1gan(!vrmode);
		}
		Utils.checkGlError("setHighTexPosition");
	}

	@Override
	public void draw(boolean brightnessMode, float[] mtx) {
		GLShaderHelperPCE pce = (GLShaderHelperPCE) shader;
		pce.useProgram();

		if (showThumbnail) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
		} else {
			int[] textures = planes.getUnityTexturePtrs();
			for (int i = 0; i < TEX; i++) {
				for (int j = 0; j < ELEM; j++) {
					int unit = i * ELEM + j;
					GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
					pce.uniformTexture(i, j, unit);
				}
			}
		}
		Utils.checkGlError("bind planes");

		shader.setMovieFormat(playerData.movieFormat);
		// Nothing is drawn unless the player status is 1 or 2, as in GLModelMovieNormal.
		if (player.getPlayerStatus() == PlayerConst.PLAYER_STATUS_PLAYING ||
		   player.getPlayerStatus() == PlayerConst.PLAYER_STATUS_PAUSE) {
			shader.setInvertTexture(!invertTexture);
			shader.drawModel3d(brightnessMode, mtx, this);
		}
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glUseProgram(0);
	}

	public MoviePlayerBase getPlayer() {
		return this.player;
	}

	public void resetPlayer(MoviePlayerData p) {
		// Does nothing before initModel has created a player.
		if (player == null) return;
		player.stop();
		this.playerData = p;
		player = new MoviePlayerPCE(context, p);
		resetShader = true;
	}
}
