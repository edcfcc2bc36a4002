/*
 * Abstract base for players, holding state they share: type, content data, position, repeat and VR
 * flags, status, viewing log and event listener. Subclasses supply the playback controls and
 * timing, while the base answers id, format and status queries.
 */
package jp.dalrezo.sdk.player;

import jp.dalrezo.sdk.common.MoviePlayerData;
import jp.dalrezo.sdk.viewinglog.ViewingLog;

public abstract class MoviePlayerBase {

    protected int playerType;
    protected MoviePlayerData playerData;

    protected long pts = 0;
    protected long contentLen = 0;
    protected Boolean repeat = false;
    protected Boolean vrmode = false;
    protected int playerStatus = PlayerConst.PLAYER_STATUS_INACTIVE;
    protected ViewingLog viewingLog;
    protected boolean photoPlaying = false;
    protected MoviePlayerEventListener moviePlayerEventListener;

    /**
     * Status starts at PREPARE, replacing the INACTIVE field default.
     */
    MoviePlayerBase(int playerType) {
        this.playerStatus = PlayerConst.PLAYER_STATUS_PREPARE;
        this.playerType = playerType;
    }

    /**
     * Photo players report PHOTO while photoPlaying is set and INACTIVE otherwise; cinema players
     * always report PLAYING; other types return the stored status.
     */
    public int getPlayerStatus() {
        if( playerType == PlayerConst.PLAYER_TYPE_PHOTO ){
            return photoPlaying?PlayerConst.PLAYER_STATUS_PHOTO:PlayerConst.PLAYER_STATUS_INACTIVE;
        }else if( playerType == PlayerConst.PLAYER_TYPE_CINEMA){
            return PlayerConst.PLAYER_STATUS_PLAYING;
        }
        return playerStatus;
    }

    public boolean isPhotoPlaying() {
        return photoPlaying;
    }

    public abstract boolean isLive();

    /**
     * Positive when the player is ahead of the frame, e.g. current PTS 5000 and frame 4800 give
     * 200.
     */
    public long comparePts(long frameTimeMS) {
        return getCurrentPTS() - frameTimeMS;
    }

    public int getFormat() {
        return playerData.movieFormat;
    }

    public String getId() {
        return playerData.id;
    }

    /**
     * Reads the type from playerData, not the playerType field set by the constructor.
     */
    public int getPlayerType() {
        return playerData.playerType;
    }

    public abstract int getVideoWidth();

    public abstract int getVideoHeight();

    public abstract long getCurrentPTS();

    public abstract long getDuration();

    public abstract void setVolume(float leftVolume);

    public abstract void mute(boolean onOff);

    public abstract void seek(long mSec);

    public abstract void setRepeat(boolean repeat);

    public abstract void setPlaybackSpeed(float playbackSpeed);

    public abstract void play();

    public abstract void stop();

    public abstract void pause();
}
