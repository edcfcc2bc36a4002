/*
 * Plays one video into an external texture and draws it on a large sphere around the viewer, along
 * with a row of four thumbnail rectangles and a small scope marker drawn with an identity matrix.
 * initModel must run first to create the texture, SurfaceTexture, player and shader.
 * makeLocalCoords then builds the scope and thumbnails, updateByRender latches new video frames,
 * and draw renders everything while the player is playing or paused. The thumbnails slide up when
 * the second value from DalrezoSdk.getViewInfo drops below -50 and slide down otherwise, using
 * worker threads coordinated through the moving flag and the animation counter. Selecting a
 * thumbnail, by its focus-click listener or by tapCollision, sets currentMain, which draw passes
 * to setIdent for the sphere.
 */
package jp.dalrezo.sdk.core;

import javax.microedition.khronos.opengles.GL10;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.R;
import jp.dalrezo.sdk.common.MoviePlayerData;
import jp.dalrezo.sdk.player.MoviePlayerBase;
import jp.dalrezo.sdk.player.MoviePlayerNormal;
import jp.dalrezo.sdk.player.PlayerConst;
import jp.dalrezo.sdk.player.Utils;

/**
 * コンテンツ（再生対象Movie）に対応するGLモデル。球体への動画のマッピングを行います。
 */
public class GLModelExtraMulti extends GLModelBase3D{
	private MoviePlayerNormal	player;							// 再生機能を提供
	private MoviePlayerData		playerData;			
	private Context 			context;
	private SurfaceTexture 		surfaceTexture; 				// Androidの機能で、動画情報をキャプチャし、テクスチャとしてOpenGLで使用可能にします
	private boolean 			updateTexture = false; 			// 新しいフレームが届いたらテクスチャを更新します
	private int					movieTexture[];					// GLES20では、動画を使うためのテクスチャIDを自分で定義します

	/**
	 * Sphere of radius 9500 at the origin showing the video; it is drawn through this class's
	 * shader in draw, not through its own draw method.
	 */
	private GLModelSphere mainMovie;
	/**
	 * Created in makeLocalCoords, so draw and tapCollision need that call to have happened first.
	 */
	private GLModelRect scope;
	private float ratio;
	/**
	 * view[0] at the moment the scope was last shown; the scope's x offset is measured from it.
	 */
	private float basePosX;
	protected GLShaderHelperMulti	shader;							// 球体モデルを構成するシェーダーを保持します
	GLModelExtraMulti(Context context, MoviePlayerData playerData){	// 引数付きのコンストラクタ
		this.context    = context;
		this.playerData = playerData;
		
		mainMovie = new GLModelSphere(context, new float[]{0,0,0}, 9500, null, PlayerConst.MOVIE_FORMAT_EQUIRECTANGLER, 0);
	}

	/**
	 * 動画テクスチャ描画に関する初期化を行う.
	 */
	@Override
	public void initModel(){
		// One texture name is generated, and the SurfaceTexture built on it streams decoded frames
		// into it, so it is always bound as GL_TEXTURE_EXTERNAL_OES rather than GL_TEXTURE_2D.
		movieTexture = new int[1];
		GLES20.glGenTextures(1, movieTexture, 0);
		
		// 動画情報をテクスチャに結び付けるSurfaceTextureを初期化
		surfaceTexture = new SurfaceTexture(movieTexture[0]);
		
		// SurfaceTextureのイベントリスナーを定義
		surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener(){
			@Override
			public void onFrameAvailable(SurfaceTexture surfaceTexture) {
				// Only raises the flag, because updateTexImage must run on the thread that owns
				// the GL context, which is where updateByRender calls it.
				updateTexture = true; 
			}
		});
		// The player renders its frames into surfaceTexture, so the texture above must exist
		// before this call.
		player = MoviePlayerNormal.create(context, playerData, surfaceTexture);
		
		shader = new GLShaderHelperMulti(context, modelNo);	// シェーダーを作成
		
		mainMovie.setFocusValid(false);
	}

	
	/**
	 * 座標、2D/3Dの変換を行う.
	 */
	@Override
	void makeLocalCoords(int w, int h) {
		ratio = (float)w / h;
		mainMovie.makeLocalCoords(w, h);
		
		Bitmap scopeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.scope);
		// Scope sits at y -0.8, the same row as the thumbnails in thumbPos, and is 0.02 square.
		scope = new GLModelRect(context, scopeBitmap, new float[]{0, -0.8f,0}, 0.02f, 0.02f);
		scope.initModel();
		scope.makeLocalCoords(w, h);
		scope.updateWorldMatrix();
		
		for(int i=0; i<thumb.length; i++){
			
			// Captured per iteration so the listener for thumbnail i selects i+1, giving selection
			// values 1 to 4.
			final int tmpIdx = i+1;
			// thumbPos[i] is cloned, so moving a thumbnail never changes the home positions that
			// draw animates back to.
			GLModelFocusRect model = new GLModelFocusRect(context, (Bitmap)null, thumbPos[i].clone(), 0.4f, 0.2f);
			model.initModel();
			model.makeLocalCoords(w, h);
			model.setOnFocusClickListener(new OnFocusClickListener(){

				@Override
				public void onFocusClick(GLModelBase3D model) {
					currentMain = tmpIdx;
					// This restarts the 500 ms wait that draw requires before the thumbnails can
					// be shown again, and ends the animations still running.
					displayIntervalBase = System.currentTimeMillis();
					animation++;
					moving = false;
					for(int j=0; j<thumb.length; j++){
						// Snaps every thumbnail straight to y -1.2 with no animation, keeping its
						// x and z.
						thumb[j].translateTo(thumb[j].position[0], -1.2f, thumb[j].position[2]);
					}
					scope.hide();
				}});
			model.updateWorldMatrix();
			thumb[i] = model;
		}
	}

	
	
	/**
	 * MODELの状態をセットし、SHADERにOpenGLのパラメータをセットします.
	 */
	@Override
	public void updateByRender(float theta, float phi, float fov, float ratio, boolean vrmode, int viewWidth, int viewHeight) {
		mainMovie.updateByRender(theta, phi, fov, ratio, vrmode, viewWidth, viewHeight);
		for(int i=0; i<thumb.length; i++){
			if(vrmode){
				// Only the y scale follows ratio, in both modes; with ratio 1.78 a thumbnail 0.2
				// high is drawn about 0.36 high.
				thumb[i].setScale(1, ratio * 1.0f, 1.0f);
			}else{
				thumb[i].setScale(1, ratio * 1.0f, 1.0f);
			}
			
		}
		
		if(vrmode){
			scope.setScale(1, ratio * 1.0f, 1.0f);
		}else{
			scope.setScale(1, ratio * 1.0f, 1.0f);
		}


		shader.useProgram();
		
		// The video texture lives on unit 1; binding it before updateTexImage makes the newest
		// frame land in the texture the shader samples.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);	// TEXTUREユニットを有効化
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, movieTexture[0]);	// 動画テクスチャを有効化
		
        if(updateTexture){
        	updateTexture = false;
        	surfaceTexture.updateTexImage();
        	Utils.checkGlError("updateTexImage");
        }

        // External-texture sampling: clamp to edge on both axes, linear magnification, nearest
        // minification.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        Utils.checkGlError("glTexParameteri");
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);	// テクスチャ切り替え前にはこれを指定する
       
        Utils.checkGlError("buildTexture");
	}

	private float[][] thumbPos = {
			{-0.75f,-0.8f,0f},
			{-0.25f,-0.8f,0f},
			{ 0.25f,-0.8f,0f},
			{ 0.75f,-0.8f,0f}
	};
	private GLModelFocusRect[] thumb = new GLModelFocusRect[4];
	private boolean moving;
	// A selection raises it, which ends the animations started before.
	private volatile int animation;

	private int currentMain = 1;

	/**
	 * メイン動画とサムネイル、スコープを描画する
	 */
	@Override
	public void draw(boolean brightnessMode, float[] mtx) {
		shader.useProgram();			// シェーダーを使用
		
        // With depth testing off, draw order decides what is on top: sphere first, then
        // thumbnails, then progress bar and scope.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);	// 深度テストを無効化
		Utils.checkGlError("check1");
		
		// In any other player status nothing is drawn, thumbnails and scope included.
		if(player.getPlayerStatus() == PlayerConst.PLAYER_STATUS_PLAYING ||
		   player.getPlayerStatus() == PlayerConst.PLAYER_STATUS_PAUSE){

			float[] headAngle = {0, 0, 0};
			float[] view = DalrezoSdk.getViewInfo();
			// The scope tracks horizontal view movement from basePosX scaled by 1/100: if view[0]
			// is 30 above basePosX, the scope moves to x 0.3.
			scope.translateToX((view[0] - basePosX)/100);
		
			GLES20.glCullFace(GLES20.GL_BACK);

			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);	// TEXTUREユニットを有効化
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, movieTexture[0]);	// 動画テクスチャを有効化
	       	
			// currentMain, 1 to 4, is the same value the thumbnails pass for their own index
			// below.
			shader.setIdent(currentMain);
			shader.setInvertTexture(!mainMovie.invertTexture);			// テクスチャの上下が逆転するが、それを補正するためのフラグをセットする
			shader.drawModel3d(brightnessMode, mtx, mainMovie);

			GLES20.glCullFace(GLES20.GL_FRONT);
			
			// Thumbnails, progress bar and scope use this identity matrix instead of mtx, so they
			// stay fixed on screen while the sphere turns with the view.
			float[] mtxMain = new float[16];
			Matrix.setIdentityM(mtxMain, 0);

			// moving allows only one batch of animations at a time. The animation thread clears it
			// when a thumbnail reaches its target, and a selection when it ends the batch.
			if(!moving){
				// Show branch: runs only while the scope is hidden, the second view value is below
				// -50, and more than 500 ms have passed since the last selection.
				if(!scope.isVisible() && view[1] < -50){
					if(System.currentTimeMillis()-displayIntervalBase > 500){
						moving = true;
						for(int i=0; i<thumb.length; i++){
							movePosAnimation(thumb[i], thumbPos[i][0], thumbPos[i][1], 500);
						}
						scope.show();
						// Resetting the base here makes the scope start at x 0 wherever view[0]
						// currently is.
						basePosX = view[0];
						scope.translateToX(0);
					}
				}else if(scope.isVisible() && view[1] >= -50){
					moving = true;
					for(int i=0; i<thumb.length; i++){
						movePosAnimation(thumb[i], thumbPos[i][0], -1.2f, 500);
					}
					scope.hide();
				}
			}

			for(int i=0; i<thumb.length; i++){

				boolean touch = false;
				if(scope.isVisible()){
					// Hit testing happens only while the scope is shown; collision2d also stores
					// the result as the thumbnail's focus state.
					touch = thumb[i].collision2d(scope);
				}
				
				
				shader.useProgram();			// シェーダーを使用
				GLES20.glActiveTexture(GLES20.GL_TEXTURE1);	// TEXTUREユニットを有効化
				GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, movieTexture[0]);	// 動画テクスチャを有効化
		       	shader.setIdent(i+1);
				shader.setInvertTexture(!thumb[i].invertTexture);			// テクスチャの上下が逆転するが、それを補正するためのフラグをセットする
				shader.drawModel3d(brightnessMode, mtxMain, thumb[i]);
				if(touch){	
					// The progress bar is drawn at 1% scale just 0.05 below the scope, and only
					// for the thumbnail the scope is over.
					GLModelProgressBar pg = thumb[i].getProgressModel();
					pg.show();
					pg.setScale(0.01f, 0.01f, 1.0f);
					pg.translateTo(scope.position[0], scope.position[1]-0.05f, scope.position[2]);
					pg.draw(brightnessMode, mtxMain);
				}	
			}
			if(scope.isVisible()){
				scope.draw(brightnessMode, mtxMain);
			}
		}
		// Unbinds the program so later drawing does not inherit this shader.
		GLES20.glUseProgram(0);
	}
	
	/**
	 * Starts a thread that steps m toward (x, y) in about term/60 steps. Example: term 500 gives 8
	 * steps, so rising from -1.2 to -0.8 moves 0.05 in y per step, one step every 16 ms.
	 */
	private void movePosAnimation(GLModelBase3D m, float x, float y, long term){
		
		Logger.d("check1");
		final GLModelBase3D model  = m;
		float diffX = x - model.position[0];
		float diffY = y - model.position[1];
		// term is a long, so term/60 is integer division before conversion to float: 500/60 gives
		// 8, not 8.33.
		final float fpd = term/60;
		final float fpdY = diffY/fpd;
		final boolean[] isReached = {false};
		final float fpdX = diffX/fpd;
		final float _x = x;
		final float _y = y;
		// Snapshot of the counter; once a selection raises animation, this loop stops even if the
		// target was not reached.
		final int started = animation;
		Runnable r = new Runnable(){
			@Override
			public void run() {
				while(!isReached[0] && started == animation){
					model.translate(fpdX, fpdY, 0.0f);
					// Arrival is judged on y alone; x moves proportionally and is snapped to its
					// target together with y.
					if(Math.abs(_y - model.position[1]) <= Math.abs(fpdY)){
						model.translateTo(_x, _y, model.position[2]);
						isReached[0] = true;
						// Whichever thread arrives first clears moving, which lets draw start the
						// next show or hide batch.
						moving= false;
					}
					try {
						Thread.sleep(16);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		new Thread(r).start();
	}
	
	/**
	 * Starts at 0, so the first show in draw is not delayed by the 500 ms wait.
	 */
	private long displayIntervalBase;
	
	/**
	 * タップによるコリジョン処理を行う
	 * @param x GLView上のxの位置
	 * @param y GLView上のyの位置
	 */
	void tapCollision(float x, float y){
		Logger.d("tapCollision " + x + " " + y);
		for(int i=0; i<thumb.length; i++){
			// Taps count only while the scope is shown, x and y are compared directly with
			// thumbnail positions in the same units, and the first thumbnail hit wins.
			if(scope.isVisible() && thumb[i].collisionTap(x, y)){
				currentMain = i+1;
				displayIntervalBase = System.currentTimeMillis();
				animation++;
				moving = false;
				for(int j=0; j<thumb.length; j++){
					thumb[j].translateTo(thumb[j].position[0], -1.2f, thumb[j].position[2]);
				}
				scope.hide();
				return;
			}
		}
	}
	public MoviePlayerBase getPlayer(){
		return this.player;
	}
	
	/**
	 * The old player is stopped, and the new one reuses the same SurfaceTexture and texture, so
	 * nothing in the GL state is rebuilt.
	 */
	public void resetPlayer(MoviePlayerData p){
		player.stop();
		this.playerData = p;
		player = MoviePlayerNormal.create(context, p, surfaceTexture);
	}

	@Override
	public float getWidth() {
		return 0;
	}

	@Override
	public float getHeight() {
		return 0;
	}

	@Override
	public float getDepth() {
		return 0;
	}
}
