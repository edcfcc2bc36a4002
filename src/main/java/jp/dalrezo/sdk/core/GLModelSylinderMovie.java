/*
 * Plays video on the curved cylinder screen. makeMovieModel is the only way to create one: it
 * fills a null player id with the default name and places the model at the data's position.
 * initModel wraps a new external texture in a SurfaceTexture whose frame callback raises a flag,
 * and creates a MoviePlayerNormal on it. Each updateByRender rebuilds the shader if asked, binds
 * the thumbnail or video texture and latches a frame only when flagged, and draw renders only
 * while playing or paused.
 */
package jp.dalrezo.sdk.core;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import jp.dalrezo.sdk.common.MoviePlayerData;
import jp.dalrezo.sdk.common.MoviePlayerManager;
import jp.dalrezo.sdk.player.MoviePlayerBase;
import jp.dalrezo.sdk.player.MoviePlayerNormal;
import jp.dalrezo.sdk.player.PlayerConst;
import jp.dalrezo.sdk.player.Utils;

/**
 * 動画シリンダーモデル
 *
 */
public class GLModelSylinderMovie extends GLModelSylinder {
	protected GLShaderHelperNormal movieShader;
	private MoviePlayerNormal player;
	protected MoviePlayerData playerData;
	
	private int[] movieTexture;
	protected boolean resetShader = false;
	private SurfaceTexture surfaceTexture;
	/**
	 * Set by the frame-available callback, which may run on another thread; read and cleared in
	 * updateByRender.
	 */
	private boolean updateTexture = false;

	protected boolean showThumbnail = false; // サムネイル表示のみモード
	
	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param playerData 動画データ
	 * @param position 位置
	 * @param radius 半径
	 * @param roundDegree 曲率
	 * @param height 高さ
	 */
	private GLModelSylinderMovie(Context context, MoviePlayerData playerData, float[] position, float radius, float roundDegree, float height) {
		super(context, position, radius, roundDegree, height);
		this.playerData = playerData;
	}
	
	
	/**
	 * モデル生成
	 *
	 * @param context コンテキスト
	 * @param playerData 動画データ
	 * @param radius 半径
	 * @param roundDegree 曲率
	 * @param height 高さ
	 */
	public static GLModelSylinderMovie makeMovieModel(Context context, MoviePlayerData playerData, float radius, float roundDegree, float height) {
		if (playerData.id == null) {
			// null は許容しない
			playerData.id = MoviePlayerManager.PLAYER_DEFAULT_NAME;
		}
		return new GLModelSylinderMovie(context, playerData, playerData.position, radius, roundDegree, height);
	}
	
	
	@Override
	public void initModel() {
		// Without a bitmap, texture stays null, so showThumbnail must then stay false.
		if (bitmap != null) {
			makeTexture();
		}
		
		movieTexture = new int[1];
		GLES20.glGenTextures(1, movieTexture,0);
		
		
		surfaceTexture = new SurfaceTexture(movieTexture[0]);

		surfaceTexture.setOnFrameAvailableListener(
			new SurfaceTexture.OnFrameAvailableListener() {
				@Override
				public void onFrameAvailable(SurfaceTexture surfaceTexture) {
					updateTexture = true;
				}
			});
		player = MoviePlayerNormal.create(context, playerData, surfaceTexture);
		
		movieShader = new GLShaderHelperNormal(context, playerData.movieFormat, modelNo);
	}

	@Override
	public void updateByRender(float theta, float phi, float fov, float ratio, boolean vrmode, int viewWidth, int viewHeight) {
		super.updateByRender(theta, phi, fov, ratio, vrmode, viewWidth, viewHeight);
		
		// resetPlayer only raises this flag; the shader for the new movie format is built here,
		// during rendering.
		if (resetShader) {
			resetShader = false;
			movieShader = new GLShaderHelperNormal(context, playerData.movieFormat, modelNo);
		}

		
		movieShader.useProgram();
		
		if (showThumbnail){
			movieShader.setThumb(true);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
		} else {
			movieShader.setThumb(false);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, movieTexture[0]);

			// Calls updateTexImage only after a callback has flagged a new frame, so frames with
			// no new video skip it.
			if (updateTexture) {
				updateTexture = false;
				surfaceTexture.updateTexImage();
				Utils.checkGlError("updateTexImage");
			}
			Utils.checkGlError("glError3");
		}
		
		// These parameters apply to the external texture target on the active unit.
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
		
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_NEAREST);
		Utils.checkGlError("glTexParameteri");
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		Utils.checkGlError("buildTexture");
		Utils.checkGlError("setTopBottomParam");
		
	}
	
	@Override
	public void draw(boolean isLeft ,float[] view) {
		
		movieShader.useProgram();
		Utils.checkGlError("check1");
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, movieTexture[0]);
		Utils.checkGlError("check2");
		
		movieShader.setMovieFormat(playerData.movieFormat);
		// Before playback starts, or after it stops, nothing is drawn. invertTexture goes to the
		// shader as is, not negated as in the parent draw.
		if (player.getPlayerStatus() == PlayerConst.PLAYER_STATUS_PLAYING ||
				player.getPlayerStatus() == PlayerConst.PLAYER_STATUS_PAUSE) {
			movieShader.setInvertTexture(invertTexture);
			Utils.checkGlError("check3");
			movieShader.drawModel3d( isLeft, view, this);
		}
		GLES20.glUseProgram(0);
	}

	public MoviePlayerBase getPlayer() {
		return player;
	}
	
	public void resetPlayer(MoviePlayerData playerData) {
		// Before initModel has run, the call does nothing and the new data is dropped.
		if (player == null) {
			return;
		}
		// The old player is stopped before its surface is released, and the new texture name is
		// created before the new SurfaceTexture wraps it. These GL calls need a current GL
		// context.
		player.stop();
		this.playerData = playerData;
		GLES20.glDeleteTextures(1, movieTexture, 0);
		
		GLES20.glGenTextures(1, movieTexture,0);
		surfaceTexture.release();
		surfaceTexture = new SurfaceTexture(movieTexture[0]);
		surfaceTexture.setOnFrameAvailableListener(
			new SurfaceTexture.OnFrameAvailableListener() {
				@Override
				public void onFrameAvailable(SurfaceTexture surfaceTexture) {
					updateTexture = true;
				}
			});
		
		resetShader = true;
		player = MoviePlayerNormal.create(context, playerData, surfaceTexture);
	}
}
