/*
 * Plays one video per model onto its own sphere through a SurfaceTexture-backed external texture,
 * or shows a still thumbnail texture in its place. initModel creates the texture, SurfaceTexture,
 * player and shader. updateByRender then chooses thumbnail or video, latches the newest frame and
 * sets texture and shader state, and draw renders the sphere while the player is playing or
 * paused. resetPlayer swaps the player for new data and rebuilds the texture and SurfaceTexture at
 * once, but leaves recreating the shader to the next updateByRender through resetShader.
 */
package jp.dalrezo.sdk.core;

import javax.microedition.khronos.opengles.GL10;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import jp.dalrezo.sdk.common.MoviePlayerData;
import jp.dalrezo.sdk.player.MoviePlayerBase;
import jp.dalrezo.sdk.player.MoviePlayerNormal;
import jp.dalrezo.sdk.player.PlayerConst;
import jp.dalrezo.sdk.player.Utils;

/**
 * コンテンツ（再生対象Movie）に対応するGLモデル。球体への動画のマッピングを行います。
 */
public class GLModelMovieNormal extends GLModelMovie{
	private MoviePlayerNormal	player;							// 再生機能を提供
	private SurfaceTexture 		surfaceTexture; 				// Androidの機能で、動画情報をキャプチャし、テクスチャとしてOpenGLで使用可能にします
	private boolean 			updateTexture = false; 			// 新しいフレームが届いたらテクスチャを更新します
	private int					movieTexture[];					// GLES20では、動画を使うためのテクスチャIDを自分で定義します

	GLModelMovieNormal(Context c, MoviePlayerData data){	// 引数付きのコンストラクタ
		super(c, data);
	}

	/**
	 * 動画テクスチャ描画に関する初期化を行う.
	 */
	public void initModel(){

		// The thumbnail texture is made only when a bitmap was given; it is what updateByRender
		// binds when showThumbnail is set.
		if(bitmap != null) this.makeTexture();

		movieTexture = new int[1];
		GLES20.glGenTextures(1, movieTexture, 0);

		// 動画情報をテクスチャに結び付けるSurfaceTextureを初期化
		surfaceTexture = new SurfaceTexture(movieTexture[0]);

		// SurfaceTextureのイベントリスナーを定義
		surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener(){
			@Override
			public void onFrameAvailable(SurfaceTexture surfaceTexture) {
				// Only raises the flag; the frame is latched later on the GL thread in
				// updateByRender.
				updateTexture = true;
			}
		});
		player = MoviePlayerNormal.create(context, playerData, surfaceTexture);
		shader = new GLShaderHelperNormal(context, playerData.movieFormat, modelNo);	// シェーダーを作成

		// focus comes from the parent class and needs the same initialisation as the model.
		focus.initModel();
	}

	@Override
	public void updateByRender(float theta, float phi, float fov, float ratio, boolean vrmode, int viewWidth, int viewHeight){
		super.updateByRender(theta, phi, fov, ratio, vrmode, viewWidth, viewHeight);



		// Set by resetPlayer; the shader is rebuilt here, inside the render pass, rather than in
		// resetPlayer.
		if(resetShader){
			resetShader = false;
			shader = new GLShaderHelperNormal(context, playerData.movieFormat, modelNo);	// シェーダーを作成
		}
		shader.useProgram();

		if(showThumbnail){
			((GLShaderHelperNormal)shader).setThumb(true);

			// The thumbnail goes on unit 0 as a 2D texture and the video on unit 1 as an external
			// texture, with setThumb given the matching flag.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);	// TEXTUREユニットを有効化
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);	// サムネイル画像のテクスチャを有効化
		}else{
			((GLShaderHelperNormal)shader).setThumb(false);

			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);	// TEXTUREユニットを有効化
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, movieTexture[0]);	// 動画テクスチャを有効化

			// Frames are latched only in video mode; a frame that arrives while the thumbnail is
			// shown keeps the flag set until video mode returns.
			if(updateTexture){
				updateTexture = false;
				surfaceTexture.updateTexImage();
				Utils.checkGlError("updateTexImage");
			}

			Utils.checkGlError("glError3");
		}

        // Clamp to edge on both axes, linear magnification and nearest minification for the
        // external texture target.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        Utils.checkGlError("glTexParameteri");
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);	// テクスチャ切り替え前にはこれを指定する

        Utils.checkGlError("buildTexture");
        // Only formats 2 and 3 take this flag, and it is set to the inverse of the vrmode
        // argument.
        if(getMovieFormat() == PlayerConst.MOVIE_FORMAT_TOPBOTTOM || getMovieFormat() == PlayerConst.MOVIE_FORMAT_180SIDEBYSIDE){
			shader.setForce1gan(!vrmode);
        }
        Utils.checkGlError("setTopBottomParam");
	}

	@Override
	public void draw(boolean brightnessMode, float[] mtx) {
		shader.useProgram();			// シェーダーを使用

		Utils.checkGlError("check1");


		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);	// TEXTUREユニットを有効化
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, movieTexture[0]);	// 動画テクスチャを有効化

		Utils.checkGlError("check2");
       	// The format is sent to the shader on every draw, so a changed playerData after
       	// resetPlayer takes effect on the next frame.
       	shader.setMovieFormat(playerData.movieFormat);

		// In any other player status the program is only set and then unset, and nothing is drawn.
		if(player.getPlayerStatus() == PlayerConst.PLAYER_STATUS_PLAYING ||
		   player.getPlayerStatus() == PlayerConst.PLAYER_STATUS_PAUSE){
			shader.setInvertTexture(!invertTexture);			// テクスチャの上下が逆転するが、それを補正するためのフラグをセットする

			Utils.checkGlError("check3");
			shader.drawModel3d(brightnessMode, mtx, this);
		}
		GLES20.glUseProgram(0);
	}

	public MoviePlayerBase getPlayer(){
		return this.player;
	}

	public void resetPlayer(MoviePlayerData p){
		// Does nothing before initModel has created a player.
		if(player == null) return;
		player.stop();
		this.playerData = p;

		// Texture and SurfaceTexture are replaced rather than reused, after the old player is
		// stopped; these GL calls need the current GL context.
		GLES20.glDeleteTextures(1, movieTexture, 0);
		GLES20.glGenTextures(1, movieTexture, 0);

		surfaceTexture.release();
		surfaceTexture = new SurfaceTexture(movieTexture[0]);

		surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener(){
			@Override
			public void onFrameAvailable(SurfaceTexture surfaceTexture) {
				updateTexture = true;
			}
		});

		resetShader = true;
		// The player is created last, once the new SurfaceTexture already has its frame listener.
		player = MoviePlayerNormal.create(context, p, surfaceTexture);
	}
}
