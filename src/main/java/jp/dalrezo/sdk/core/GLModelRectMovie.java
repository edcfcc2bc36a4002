package jp.dalrezo.sdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import jp.dalrezo.sdk.common.MoviePlayerData;
import jp.dalrezo.sdk.common.MoviePlayerManager;
import jp.dalrezo.sdk.player.MoviePlayerNormal;
import jp.dalrezo.sdk.player.PlayerConst;
import jp.dalrezo.sdk.player.Utils;

/**
 * 動画矩形モデル(シネマスクリーン)
 *
 * A GLModelRect that shows the movie once the player plays or pauses; before that it shows its
 * plain colour.
 */
public class GLModelRectMovie extends GLModelRect {
	protected GLShaderHelperNormal movieShader;
	private MoviePlayerNormal player;
	protected MoviePlayerData playerData;

	private int[] movieTexture;
	private SurfaceTexture surfaceTexture;
	private boolean updateTexture = false;

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param playerData 動画データ
	 * @param color 再生前に表示する色
	 * @param w 幅
	 * @param h 高さ
	 */
	protected GLModelRectMovie(Context context, MoviePlayerData playerData, int color, float w, float h) {
		super(context, makeColorBitmap(color), playerData.position, w, h);
		this.playerData = playerData;
	}

	/**
	 * モデル生成
	 *
	 * @param context コンテキスト
	 * @param playerData 動画データ(位置はplayerData.position)
	 * @param color 再生前に表示する色
	 * @param w 幅
	 * @param h 高さ
	 */
	public static GLModelRectMovie makeMovieModel(Context context, MoviePlayerData playerData, int color, int w, int h) {
		if (playerData.id == null) {
			// null は許容しない
			playerData.id = MoviePlayerManager.PLAYER_DEFAULT_NAME;
		}
		return new GLModelRectMovie(context, playerData, color, w, h);
	}

	private static Bitmap makeColorBitmap(int color) {
		Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	@Override
	void initModel() {
		super.initModel();

		movieTexture = new int[1];
		GLES20.glGenTextures(1, movieTexture, 0);

		surfaceTexture = new SurfaceTexture(movieTexture[0]);
		surfaceTexture.setOnFrameAvailableListener(
			new SurfaceTexture.OnFrameAvailableListener() {
				@Override
				public void onFrameAvailable(SurfaceTexture surfaceTexture) {
					// Only a flag here; updateTexImage runs in updateByRender on the GL thread.
					updateTexture = true;
				}
			});
		player = MoviePlayerNormal.create(context, playerData, surfaceTexture);

		movieShader = new GLShaderHelperNormal(context, playerData.movieFormat, modelNo);
	}

	@Override
	void updateByRender(float theta, float phi, float fov, float ratio, boolean vrmode, int viewWidth, int viewHeight) {
		super.updateByRender(theta, phi, fov, ratio, vrmode, viewWidth, viewHeight);

		movieShader.useProgram();
		movieShader.setThumb(false);
		// The movie uses unit 1, as in GLModelSylinderMovie.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, movieTexture[0]);
		if (updateTexture) {
			updateTexture = false;
			surfaceTexture.updateTexImage();
			Utils.checkGlError("updateTexImage");
		}

		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		Utils.checkGlError("glTexParameteri");
	}

	@Override
	public void draw(boolean isLeft, float[] view) {
		// Before the player plays or pauses, the plain colour is shown.
		if (player.getPlayerStatus() != PlayerConst.PLAYER_STATUS_PLAYING && player.getPlayerStatus() != PlayerConst.PLAYER_STATUS_PAUSE) {
			super.draw(isLeft, view);
			return;
		}
		movieShader.useProgram();
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, movieTexture[0]);

		movieShader.setMovieFormat(playerData.movieFormat);
		// v is 1 at the top edge of a rectangle, so the shader flips it as GLModelRect.draw does.
		movieShader.setInvertTexture(!invertTexture);
		movieShader.drawModel3d(isLeft, view, this);
		GLES20.glUseProgram(0);
	}
}
