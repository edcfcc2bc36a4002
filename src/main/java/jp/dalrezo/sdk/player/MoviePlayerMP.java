/*
 * Plays a movie with Android's MediaPlayer onto the given SurfaceTexture and reports events
 * through the listener held in the player data. The constructor sets the prepared, completion and
 * error callbacks. For a ".wsdcf" path it hands the file to WSDrmUtil and prepares later in
 * prepareDrm with the decoded path; for any other path it sets the data source and prepares at
 * once. On prepare, the player is registered with MoviePlayerManager, a viewing log starts and
 * playback begins, which starts a clock thread that reports the position about every 30 ms. stop()
 * releases and unregisters the player and ends that thread.
 */
package jp.dalrezo.sdk.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;

import java.io.IOException;

import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.WSDrmUtil;
import jp.dalrezo.sdk.common.MoviePlayerData;
import jp.dalrezo.sdk.common.MoviePlayerManager;
import jp.dalrezo.sdk.core.DalrezoSdk;
import jp.dalrezo.sdk.viewinglog.ViewingLog;

/**
 * 動画を再生するプレイヤー
 */

 class MoviePlayerMP extends MoviePlayerNormal {

    private MediaPlayer mediaPlayer;
    private Context context;
    /**
     * Volatile because play() and stop() write it on the caller's thread while the clock thread's
     * loop reads it; clearing it ends the loop after its current pass.
     */
    private volatile boolean clock = false;
    /**
     * Set once the source is prepared: a duration of zero or less is taken as live, anything above
     * zero as on-demand.
     */
    private boolean live;
    private Thread clockThread;


    MoviePlayerMP(final  Context context, MoviePlayerData playerData, SurfaceTexture surfaceTexture) {

        this.context = context;
        this.playerData = playerData;
        moviePlayerEventListener = this.playerData.moviePlayerEventListener;

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setSurface(new Surface(surfaceTexture));

        // Keeps the outer instance for MoviePlayerManager.add inside the anonymous listener, where
        // "this" would be the listener.
        final MoviePlayerMP self = this;
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // register player to MoviePlayerManager

                Logger.d("movie has prepared");
                if (mediaPlayer.getDuration() > 0){
                    live = false;
                } else {
                    live = true;
                }
                // The viewing log only begins here, which is why the clock thread and stop() check
                // viewingLog for null before logging.
                viewingLog = new ViewingLog(context, playerData.movieId);
                viewingLog.startMovieLog(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
                MoviePlayerManager.add(playerData.id, self);

                // Playback starts as soon as preparation finishes, and this play() call also
                // starts the clock thread.
                play();

                if (MoviePlayerMP.this.playerData.moviePlayerEventListener != null) {
                    // The listener gets the duration in ms, which is zero or less for a source
                    // marked live above.
                    MoviePlayerMP.this.playerData.moviePlayerEventListener.onPrepared(mp.getDuration());
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Logger.d("movie has finish");
                // With repeat on, completion rewinds to 0 and plays again instead of releasing;
                // play() starts no second clock thread because clock is still true.
                if (repeat) {
                    seek(0);
                    play();
                } else {
                    stop();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Logger.d("MediaPlayerでエラー。");
                // Timeouts map to PLAYER_ERROR_NETWORK and unsupported content maps to
                // PLAYER_ERROR_DECODE_FAILED; server death, IO and every other code map to
                // PLAYER_ERROR_UNKNOWN.
                switch (what){
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        if (MoviePlayerMP.this.playerData.moviePlayerEventListener != null) {
                            MoviePlayerMP.this.moviePlayerEventListener.onError(PlayerConst.PLAYER_ERROR_UNKNOWN,
                                    "再生に失敗しました。");
                        }
                        break;
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        //タイムアウト
                        if (MoviePlayerMP.this.playerData.moviePlayerEventListener != null) {
                            MoviePlayerMP.this.moviePlayerEventListener.onError(PlayerConst.PLAYER_ERROR_NETWORK,
                                    "ネットワークエラー");
                        }
                        break;
                    case MediaPlayer.MEDIA_ERROR_IO:

                        //ファイルの読み込みに失敗した。
                        if (MoviePlayerMP.this.playerData.moviePlayerEventListener != null) {
                            MoviePlayerMP.this.moviePlayerEventListener.onError(PlayerConst.PLAYER_ERROR_UNKNOWN,
                                    "再生に失敗しました。");
                        }
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        // このコンテンツは再生できません
                        if (MoviePlayerMP.this.playerData.moviePlayerEventListener != null) {
                            MoviePlayerMP.this.moviePlayerEventListener.onError(PlayerConst.PLAYER_ERROR_DECODE_FAILED,
                                    "再生しようとしたコンテンツはこの端末に対応していません。");
                        }
                        break;
                    default:
                        if (MoviePlayerMP.this.playerData.moviePlayerEventListener != null) {
                            MoviePlayerMP.this.moviePlayerEventListener.onError(PlayerConst.PLAYER_ERROR_UNKNOWN,
                                    "再生に失敗しました。");
                        }
                        break;
                }
                // An error stops the player here, even with repeat; returning true keeps
                // MediaPlayer from calling the completion listener, which would play it again.
                stop();
                return true;
            }
        });

        // drm file or not
        try {
            // For DRM files the constructor returns here without preparing; the onDecoded callback
            // passes the decoded path to prepareDrm, which prepares instead.
            if (this.playerData.moviePath.endsWith(".wsdcf")) {

                WSDrmUtil.DrmCallback drmCallback = new WSDrmUtil.DrmCallback() {
                    @Override
                    public void onDecoded(String path) {
                        prepareDrm(path);
                    }

                    @Override
                    public void onError(int errorCode) {
                        Logger.d("MoviePlayerExo drmDecode onError");
                        if (moviePlayerEventListener != null) {
                            // The DRM error code is passed on unchanged rather than mapped to a
                            // PlayerConst code.
                            moviePlayerEventListener.onError(errorCode, "ライセンス認証に失敗しました。");
                        }
                    }
                };

                WSDrmUtil drmUtil = new WSDrmUtil();
                drmUtil.init(context, this.playerData.moviePath, drmCallback);
                return;
            }
            //パスに file:// が含まれる場合は取り除いてから渡す
            if (this.playerData.moviePath.contains("file://")) {
                mediaPlayer.setDataSource(context, Uri.parse(this.playerData.moviePath.replace("file://", "")));
            } else {
                mediaPlayer.setDataSource(this.playerData.moviePath);
            }

        } catch (IOException e) {
            // A failed setDataSource is only printed; prepare() below still runs, and its failure
            // is what reaches the listener.
            e.printStackTrace();
        }
        try {
            // prepare() blocks until the source is ready or fails; any exception is reported as
            // PLAYER_ERROR_UNKNOWN with its message appended to the text.
            mediaPlayer.prepare();
        } catch (Exception e){
            if (this.playerData.moviePlayerEventListener != null) {
                this.moviePlayerEventListener.onError(PlayerConst.PLAYER_ERROR_UNKNOWN,
                        "再生に失敗しました。" + e.getMessage());
            }
            // Once the player is released and null, the null-guarded methods (play, pause, seek,
            // stop, mute, setVolume, setPlaybackSpeed, getCurrentPTS, getDuration) do nothing or
            // return -1.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    /**
     * 動画の再生を一時停止する
     */
    @Override
    public void pause() {
        Logger.d("MediaPlayer pause()");
        if (mediaPlayer != null){
            Logger.d("MediaPlayer pause2()");
            // 一時停止中
            playerStatus = PlayerConst.PLAYER_STATUS_PAUSE;
            mediaPlayer.pause();
        }
    }

    /**
     * 動画の再生を再開する
     */
    @Override
    public void play() {
        if (mediaPlayer != null) {
            // 再生中
            playerStatus = PlayerConst.PLAYER_STATUS_PLAYING;
            mediaPlayer.start();
            // The flag limits playback to one clock thread; it stays true across pause and repeat
            // until stop() clears it.
            if (!clock) {
                clock = true;
                clockStart();
            }
        }
    }

    /**
     * 動画を時間指定してシークする
     *
     * @param pos シーク先の位置（ms）
     */
    @Override
    public void seek(long pos) {
        if (mediaPlayer != null) {
            // The position is cast to int milliseconds, so values above Integer.MAX_VALUE, about
            // 24.8 days, wrap around.
            mediaPlayer.seekTo((int) pos);
        }
    }
    /**
     * 再生スピードを変更する。
     * @param speed （1.0f=等倍）
     */
    @Override
    public void setPlaybackSpeed(float speed){
        // PlaybackParams needs API level 23 (M); on older devices the requested speed is ignored.
        if (mediaPlayer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    /**
     * 動画の再生を停止する。
     */
    @Override
    public void stop() {
        // 3: 停止済み, -1: 解放済み
        if (mediaPlayer != null && playerStatus != PlayerConst.PLAYER_STATUS_STOPPING && playerStatus != PlayerConst.PLAYER_STATUS_INACTIVE) {
            Logger.d("MediaPlayer stop()");
            // STOPPING is set first, so a stop() re-entered during this block, for example from
            // onMovieFinish, fails the status check and returns.
            playerStatus = PlayerConst.PLAYER_STATUS_STOPPING;
            // The position is read before release, because getCurrentPTS returns -1 once the field
            // is null.
            long stopPts = getCurrentPTS();
            mediaPlayer.stop();
            Logger.d("MediaPlayer will release()");
            mediaPlayer.release();
            Logger.d("MediaPlayer will null");
            mediaPlayer = null;
            MoviePlayerManager.remove(playerData.id);
            // Ends the clock thread's loop; a pass already running may still read the position and
            // get -1.
            clock = false;
            if (playerData.moviePlayerEventListener != null) {
                moviePlayerEventListener.onMovieFinish();
            }
            playerStatus = PlayerConst.PLAYER_STATUS_INACTIVE;
            if (viewingLog != null) {
                viewingLog.addStopLog(stopPts);
            }
            Logger.d("MediaPlayer stop done");
        }
    }

    /**
     * ボリュームを調整する
     *
     * @param isMute trueでミュート
     */
    @Override
    public void mute(boolean isMute) {
        if (mediaPlayer == null) {
            return;
        }
        if (isMute){
            // Mute sets both channels to 0 or back to full 1.0, replacing any level set earlier by
            // setVolume.
            mediaPlayer.setVolume(0f, 0f);
        } else {
            mediaPlayer.setVolume(1f, 1f);
        }
    }

    /**
     * ボリュームを設定する
     *
     * @param volume 左右共通の音量
     */
    @Override
    public void setVolume(float volume) {
        if (mediaPlayer != null) {
            // The same level goes to the left and right channels; MediaPlayer expects 0.0 to 1.0.
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * 動画の再生位置を取得する
     *
     * @return 現在のミリ秒
     */
    @Override
    public long getCurrentPTS() {
        try {
            // The local copy keeps a stop() on another thread from nulling the field between the
            // check and the call; IllegalStateException covers a player caught mid-stop or
            // release.
            MediaPlayer player = mediaPlayer;
            if (player != null){
                return player.getCurrentPosition();
            }
            return -1;
        } catch (IllegalStateException e){
            return -1;
        }
    }

    /**
     * 動画の再生時間を取得する
     *
     * @return ミリ秒
     */
    @Override
    public long getDuration() {
        if (mediaPlayer == null) {
            return -1;
        }
        return mediaPlayer.getDuration();
    }

    /**
     * ライブの動画を再生しているか否か
     *
     * @return trueでライブ
     */
    @Override
    public boolean isLive() {
        return live;
    }

    /**
     * 繰り返し再生するように設定する
     *
     * @param isRepeat trueで繰り返す
     */
    @Override
    public void setRepeat(boolean isRepeat) {
        repeat = isRepeat;
    }

    /**
     * 動画の元の幅を返す。
     *
     * @return 動画の幅
     */
    @Override
    public int getVideoWidth() {
        return mediaPlayer.getVideoWidth();
    }

    /**
     * 動画の元の高さを返す。
     *
     * @return 動画の高さ
     */
    @Override
    public int getVideoHeight() {
        return mediaPlayer.getVideoHeight();
    }

    /**
     * 時間を進めるためのクロックスタートする
     */
    private void clockStart() {
        // Each pass of the loop, about 33 per second with the 30 ms sleep, sends the position to
        // the listener and adds a playing log entry with the current view info and field of view.
        // The position is read separately for each, so the two values can differ slightly.
        clockThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (clock) {
                    if (playerData.moviePlayerEventListener != null) {
                        playerData.moviePlayerEventListener.onPTSUpdate(getCurrentPTS());
                    }
                    if (viewingLog != null) {
                        viewingLog.addPlayingLog(DalrezoSdk.getViewInfo(), DalrezoSdk.getFov(), getCurrentPTS());
                    }
                    try {
                        // An interrupt is only printed and the loop goes on; only clearing clock
                        // stops it.
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        clockThread.start();
    }
    /**
     * Called from the DRM onDecoded callback; the decoded path is parsed as a Uri, resolved with
     * the context and prepared synchronously, and success then flows on through onPrepared as for
     * other sources.
     */
    private void prepareDrm(String decodedFilePath) {
        try {
            mediaPlayer.setDataSource(context, Uri.parse(decodedFilePath));
            mediaPlayer.prepare();
        } catch (Exception e){
            if (playerData.moviePlayerEventListener != null) {
                this.moviePlayerEventListener.onError(PlayerConst.PLAYER_ERROR_UNKNOWN,
                        "再生に失敗しました。" + e.getMessage());
            }
            // A failure here leaves the player released and null, the same as a failed prepare()
            // in the constructor. It is null already when stop() ran before the file was decoded.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = null;
        }
    }
}
