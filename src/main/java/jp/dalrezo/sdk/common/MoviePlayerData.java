/*
 * Serializable bundle of settings describing one player and its media. The listener and thumbnail
 * are transient, so they are null after deserialization and must be set again. id defaults to the
 * name MoviePlayerManager uses for an unnamed player.
 */
package jp.dalrezo.sdk.common;

import android.graphics.Bitmap;

import java.io.Serializable;

import jp.dalrezo.sdk.player.MoviePlayerEventListener;
import jp.dalrezo.sdk.player.PlayerConst;

public class MoviePlayerData implements Serializable {

	public String id = MoviePlayerManager.PLAYER_DEFAULT_NAME;
	public int playerType = PlayerConst.PLAYER_TYPE_PANORAMA;

	public transient MoviePlayerEventListener moviePlayerEventListener = null;
	public String moviePath = null;
	public transient Bitmap movieThumbNail = null;
	public int movieFormat = PlayerConst.MOVIE_FORMAT_EQUIRECTANGLER;
	public int fishEyeFov = 0;
	public float[] position = {0, 0, 0};
	public float radius = 9999;
	public String movieId = "";
	public int firstAudioVolume = 0;
	public int cinemaScreenPos = 0;
	public int cinemaWingAngle = 120;
	public int cinemaCylinderSectorDeg = 150;
	public int cinemaBgNo;
	public int photoResourceId = 0;
	public int priority = 0;
	/**
	 * Defaults to the four-letter string null, not a null reference.
	 */
	public String categoryId = "null";
	public String encryptKey = null;

}
