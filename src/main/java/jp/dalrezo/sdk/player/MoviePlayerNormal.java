/*
 * Base class for the normal movie players. A static setting picks the backend for every later
 * create() call: MediaPlayer for INTERNAL_PLAYER_MP and ExoPlayer otherwise. Subclasses are
 * constructed with the panorama player type.
 */
package jp.dalrezo.sdk.player;

import android.content.Context;
import android.graphics.SurfaceTexture;

import jp.dalrezo.sdk.common.MoviePlayerData;

/**
 * 通常の動画再生用クラス
 */

public abstract class MoviePlayerNormal extends MoviePlayerBase {

    public final static int INTERNAL_PLAYER_EXO = 1;
    public final static int INTERNAL_PLAYER_MP = 2;

    /**
     * Being static, the choice applies process-wide to later create() calls only; players that
     * already exist keep their backend.
     */
    private static int internalPlayer = INTERNAL_PLAYER_EXO;

    public static void setInternalPlayer(int whichPlayer) {
        internalPlayer = whichPlayer;
    }

    public static MoviePlayerNormal create(final Context context, final MoviePlayerData movieData, final SurfaceTexture surfaceTexture) {
        // Any value other than INTERNAL_PLAYER_MP, including unrecognised ints, falls through to
        // the Exo player.
        if (internalPlayer == INTERNAL_PLAYER_MP) {
            return new MoviePlayerMP(context, movieData, surfaceTexture);
        } else {
            return new MoviePlayerExo(context, movieData, surfaceTexture);
        }
    }

    protected MoviePlayerNormal() {
        super(PlayerConst.PLAYER_TYPE_PANORAMA);
    }
}
