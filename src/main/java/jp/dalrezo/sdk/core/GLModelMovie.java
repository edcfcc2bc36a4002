/*
 * Base for movie models drawn on a sphere, built from a MoviePlayerData whose position, radius,
 * thumbnail, format and fish-eye field of view go to the sphere constructor. The static factory
 * picks the concrete model from the data, and subclasses supply the player. moveToCamera records
 * the current position and radius so that returnOrgPosition can go back to them; both methods can
 * animate through moveTo, which steps the sphere from a worker thread.
 */
package jp.dalrezo.sdk.core;

import android.content.Context;

import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.common.MoviePlayerData;
import jp.dalrezo.sdk.common.MoviePlayerManager;
import jp.dalrezo.sdk.player.MoviePlayerBase;
import jp.dalrezo.sdk.player.PlayerConst;

/**
 * コンテンツ（再生対象Movie）に対応するGLモデル。球体への動画のマッピングを行います。
 */
public abstract class GLModelMovie extends GLModelSphere implements Focusable{

	protected boolean	showThumbnail = false;	// サムネイルを表示するかどうか
	private float[]		orgPos = new float[3];	// 位置の原本座標(x, y, z)
	private float		orgRadius = 0;			// スケールの原本値(見た目の大きさ率)
	protected MoviePlayerData	playerData;			// プレイヤーデータ

	protected GLModelMovie(Context c, MoviePlayerData data){
		super(c, data.position, data.radius, data.movieThumbNail, data.movieFormat, data.fishEyeFov);
		this.playerData = data;
		showThumbnail = false;
	}

	/**
	 * Fills a missing id in the passed data with the default name, changing the caller's object.
	 * The PCE player type is checked before format, and only the MULTILIVE format yields
	 * GLModelExtraMulti, which is not a GLModelMovie, hence the GLModelBase3D return type.
	 */
	static public GLModelBase3D makeMovieModel(Context c, MoviePlayerData data){
		if(data.id == null){
			data.id = MoviePlayerManager.PLAYER_DEFAULT_NAME;
		}

		if(data.playerType == PlayerConst.PLAYER_TYPE_PCE){
			return new GLModelMoviePCE(c, data);
		}else if(data.movieFormat == PlayerConst.MOVIE_FORMAT_MULTILIVE){
			return new GLModelExtraMulti(c, data);
		}else{
			return new GLModelMovieNormal(c, data);
		}
	}

	/**
	 * Before any moveToCamera the saved values are the origin and radius 0. The non-animated path
	 * restores position only, not radius.
	 */
	public void returnOrgPosition(boolean ani, GLAnimation.OnCompleteListener l){
		if(ani)	{
			moveTo(orgPos, orgRadius, 1000, l);
		}else{
			translateTo(orgPos[0], orgPos[1], orgPos[2]);
		}
	}

	public void moveToCamera(float[] camPos, boolean ani, GLAnimation.OnCompleteListener l){
		orgPos = position.clone();
		orgRadius = mRadius;

		if(ani){
			// Animated approach also grows the radius to 9999 over 1000 ms.
			moveTo(camPos, 9999, 1000, l);
		}else{
			translateTo(camPos[0], camPos[1], camPos[2]);
		}
	}

	/**
	 * Splits length into frames of 16.66 ms: 1000 ms gives 60 frames, so growing the radius from
	 * 500 to 9999 adds about 158.3 per frame. The listener runs on the worker thread, not the GL
	 * thread.
	 */
	public void moveTo(float[] pos, float radius, int length, final GLAnimation.OnCompleteListener l){
		moving = true;
		final float dPos[] = pos.clone();
		final int frame = (int)(length / 16.66f);
		final float xByF = (dPos[0] - position[0]) / frame;
		final float yByF = (dPos[1] - position[1]) / frame;
		final float zByF = (dPos[2] - position[2]) / frame;
		final float rByF = (radius - mRadius)      / frame;
		final int[] frameCnt = {0};

		Runnable r = new Runnable(){
			@Override
			public void run() {
				while(frameCnt[0] < frame){
					translate(xByF, yByF, zByF);
					mRadius += rByF;

					Logger.i("CollisionRaySphere2["+frameCnt[0]+"]:" + mRadius);

					frameCnt[0]++;

					try {
						Thread.sleep(16);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				moving = false;
				if(l != null) l.onComplete();
			}};
		new Thread(r).start();
	}

	/**
	 * プレイヤーの再登録を行う。プレイヤーがStopされた後にも再度startして再生可能になります。
	 */
	public void resetPlayer(){
		this.resetPlayer(playerData);
	}

	abstract public MoviePlayerBase getPlayer();
	abstract public void resetPlayer(MoviePlayerData p);

	public String getId(){
		return playerData.id;
	}

	public int getMovieFormat(){
		return playerData.movieFormat;
	}

	public void showThumbnail(boolean b){
		this.showThumbnail = b;
	}

}
