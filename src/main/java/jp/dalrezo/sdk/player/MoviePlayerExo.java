/*
 * Plays a movie with ExoPlayer onto a SurfaceTexture supplied by the caller, and reports
 * readiness, position, end and errors to the listener held in playerData. Paths ending in ".wsdcf"
 * first get an asynchronous HEAD request, then a WSDrmUtil decode whose result replaces moviePath
 * before setup; other paths are set up at once in the constructor. initExoPlayer builds the
 * player, attaches listeners, picks a media source by path suffix in getMediaSource, prepares it
 * and registers the instance in MoviePlayerManager under playerData.id. The first READY state seen
 * while the inherited status is PREPARE starts playback, and play() starts a clock thread that
 * pushes the position to the listener and the viewing log every 30 ms until release(). The player
 * thread, the clock thread and the caller all touch the inherited playerStatus and viewingLog.
 */
package jp.dalrezo.sdk.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;

import jp.dalrezo.sdk.Logger;
import jp.dalrezo.sdk.WSDrmUtil;
import jp.dalrezo.sdk.cms.ConnectionListener;
import jp.dalrezo.sdk.common.MoviePlayerData;
import jp.dalrezo.sdk.common.MoviePlayerManager;
import jp.dalrezo.sdk.core.DalrezoSdk;
import jp.dalrezo.sdk.util.ConnectionBase;
import jp.dalrezo.sdk.viewinglog.ViewingLog;

/**
 * Player backed by ExoPlayer, using the status, contentLen, viewingLog and listener fields
 * inherited from MoviePlayerNormal.
 */
class MoviePlayerExo extends MoviePlayerNormal {
    /**
     * Null until initExoPlayer runs, which happens later on the DRM path, and null again after
     * release(); most methods check it first.
     */
    private SimpleExoPlayer player;
    private Context context;
    private DefaultBandwidthMeter bandwidthMeter;
    /**
     * Both stay 0 until ExoPlayer reports a video size.
     */
    private int videoWidth, videoHeight;
    /**
     * Decided once, at the first READY state: true when the reported duration is not positive.
     */
    private boolean live;
    /**
     * Volume saved by mute(true) for mute(false) to restore.
     */
    private float volume = 0f;
    /**
     * Volatile because play() and release() write it on the caller's thread while the clock thread
     * loop reads it.
     */
    private volatile boolean clock = false;
    private Thread clockThread;
    /**
     * Kept so that the DRM path can still reach the surface once the decode finishes.
     */
    SurfaceTexture surfaceTexture = null;

    /**
     * On the DRM path the constructor returns before any player exists, so calls made right after
     * it see a null player until the decode callback runs initExoPlayer.
     */
    public MoviePlayerExo(Context context, MoviePlayerData playerData, SurfaceTexture surfaceTexture) {
        this.context = context;
        this.playerData = playerData;
        moviePlayerEventListener = playerData.moviePlayerEventListener;
        this.surfaceTexture = surfaceTexture;

        // The suffix check is case-sensitive, so only the lowercase ".wsdcf" takes the DRM path.
        if(playerData.moviePath.endsWith(".wsdcf")) {//DRMでHEADリクエストを行う
            ConnectionBase connection = new ConnectionBase();
            connection.setConnectionListener(new ConnectionListener() {
                @Override
                public void onCompleted(ConnectionBase.ResultSet resultSet) {
                    drmDecode();
                }

                @Override
                public void onFailed(ConnectionBase.ResultSet resultSet) {
                    // An error is reported only when the response code is not 200; any other
                    // failure is dropped with no event.
                    if(resultSet.getResponseCode() != 200) {
                        moviePlayerEventListener.onError(1504, "movie file invalid");
                    }
                }
            });

            Uri uri = Uri.parse(playerData.moviePath);
            connection.setUrl(uri.getScheme() + "://", uri.getEncodedAuthority(), playerData.moviePath.substring((uri.getScheme() + "://" + uri.getEncodedAuthority()).length()), 0);
            connection.headAsync();
        }
        else {
            initExoPlayer(surfaceTexture);
        }
    }

    /**
     * Runs only after the HEAD request succeeds; its result arrives through the callback, never as
     * a return value.
     */
    private void drmDecode() {
        WSDrmUtil.DrmCallback callback = new WSDrmUtil.DrmCallback() {
            @Override
            public void onDecoded(String s) {
                MoviePlayerExo.this.prepareDrm(s);
            }

            @Override
            public void onError(int i) {
                Logger.d("MoviePlayerExo drmDecode onError");
                // The error code from the DRM utility is passed on unchanged.
                moviePlayerEventListener.onError(i, "ライセンス認証に失敗しました。");
            }
        };

        new WSDrmUtil().init(context, playerData.moviePath, callback);
    }

    private void prepareDrm(String s) {
        // The decoded string replaces moviePath. getMediaSource therefore chooses the source type
        // from the new path's suffix, not from ".wsdcf".
        playerData.moviePath = s;
        initExoPlayer(surfaceTexture);
    }

    /**
     * Setup must finish in this order: listeners are attached before prepare() so that the first
     * READY state and early errors are not missed.
     */
    private void initExoPlayer(SurfaceTexture surfaceTexture) {
        bandwidthMeter = new DefaultBandwidthMeter();

        player = ExoPlayerFactory.newSimpleInstance(//インスタンス生成
                new DefaultRenderersFactory(context, null, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF),
                new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(bandwidthMeter)),
                new DefaultLoadControl());
        TextureView textureView = new TextureView(context);

        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                Logger.d("ExoCustom onSurfaceTextureAvailable:");
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                Logger.d("ExoCustom onSurfaceTextureSizeChanged:");
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                Logger.d("ExoCustom onSurfaceTextureDestroyed:");
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                Logger.d("ExoCustom onSurfaceTextureUpdated:");
            }
        });

        // Every size change records the new dimensions and starts a new ViewingLog, replacing any
        // earlier one.
        player.addVideoListener(new SimpleExoPlayer.VideoListener() {
            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                Logger.d("ExoCustom onVideoSizeChanged: "+width + " " + height);
                videoWidth = width;
                videoHeight = height;

                viewingLog = new ViewingLog(context, playerData.movieId);
                viewingLog.startMovieLog(videoWidth, videoHeight);
            }

            @Override
            public void onRenderedFirstFrame() {
                Logger.d("ExoCustom onRenderedFirstFrame:");
            }
        });
        player.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest) {
                Logger.d("ExoCustom onTimelineChanged: ");
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                Logger.d("ExoCustom onTracksChanged: ");
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                Logger.d("ExoCustom onLoadingChanged: ");
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Logger.d("ExoCustom onPlayerStateChanged: " + playWhenReady + " " + playbackState + " " + playerStatus);

                // Because play() moves the status to PLAYING, later READY states after a seek or
                // rebuffering skip this block, so onPrepared fires once.
                if (playbackState == Player.STATE_READY && playerStatus == PlayerConst.PLAYER_STATUS_PREPARE) {
                    // For example, a file of 90000 ms gives live false, while a stream whose
                    // duration ExoPlayer cannot tell reports a negative value and gives live true.
                    if(player.getDuration() > 0) {
                        live = false;
                    }
                    else {
                        live = true;
                    }
                    Logger.d("ExoCustom onPlayerStateChanged2 "+player.getDuration());
                    contentLen = player.getDuration();
                    // Playback starts before onPrepared, so the listener already sees a PLAYING
                    // status.
                    play();
                    if (playerData.moviePlayerEventListener != null) {//準備完了イベントを呼び出し元に通知する
                        playerData.moviePlayerEventListener.onPrepared(player.getDuration());
                    }
                }
                else if (playbackState == Player.STATE_ENDED) {
                    // Stores ENDED so that a later pause() cannot act, since it needs PLAYING.
                    playerStatus = PlayerConst.PLAYER_STATUS_ENDED;
                    if (playerData.moviePlayerEventListener != null) {
                        moviePlayerEventListener.onMovieFinish();
                    }
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                Logger.d("ExoCustom onRepeatModeChanged: ");
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                if (playerData.moviePlayerEventListener != null) {//エラーイベントを呼び出し元に通知する
                    // Source errors map to 1603, renderer errors to 1604 and unexpected errors to
                    // 1605; any other type keeps PLAYER_ERROR_UNKNOWN with an empty message.
                    int errorCode = PlayerConst.PLAYER_ERROR_UNKNOWN;
                    String errorString = "";
                    switch (error.type) {
                        case ExoPlaybackException.TYPE_SOURCE:
                            errorCode = 1603;
                            errorString = "再生に失敗しました。";
                            break;

                        case ExoPlaybackException.TYPE_RENDERER:
                            errorCode = 1604;
                            errorString = "再生に失敗しました。";
                            break;

                        case ExoPlaybackException.TYPE_UNEXPECTED:
                            errorCode = 1605;
                            errorString = "再生に失敗しました。";
                            break;
                    }
                    moviePlayerEventListener.onError(errorCode, errorString);
                }
                // The stack trace is printed even when no listener is set.
                error.printStackTrace();
            }

            @Override
            public void onPositionDiscontinuity() {
                Logger.d("ExoCustom onPositionDiscontinuity: ");
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                Logger.d("ExoCustom onPlaybackParametersChanged: ");
            }
        });

        // The video goes to a Surface wrapped around the stored texture, so the caller's view
        // shows the frames.
        player.setVideoSurface(new Surface(surfaceTexture));

        // prepare() returns at once; readiness comes later through onPlayerStateChanged.
        player.prepare(getMediaSource(playerData.moviePath));
        Logger.d("ExoCustom playerData.moviePath: "+playerData.moviePath);
        // Registration comes after prepare() under playerData.id; release() removes the same key.
        MoviePlayerManager.add(playerData.id, this);
    }

    /**
     * Picks the source type from the path's ending only: "…/index.m3u8" gives HLS,
     * "…/manifest.mpd" gives DASH, and anything else, including "…/index.m3u8?t=1" or mixed-case
     * "…/a.Mpd", falls through to the extractor source.
     */
    private MediaSource getMediaSource(String moviePath) {
        Uri uri = Uri.parse(moviePath);

        // One data source factory, with the SDK's user agent, serves every source type below.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "dalrezo-sdk"));
        // Source event callbacks are delivered on the main thread through this handler.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        if(moviePath.endsWith("m3u8") || moviePath.endsWith("M3U8")) {
            Logger.d("MoviePlayerExo getMediaSource m3u8");

            // The HLS listener only logs; load errors reach the caller only if ExoPlayer raises
            // them through onPlayerError.
            AdaptiveMediaSourceEventListener eventListener = new AdaptiveMediaSourceEventListener() {
                @Override
                public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {
                    Logger.d("ExoCustom onLoadStarted: ");
                }

                @Override
                public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
                    Logger.d("ExoCustom onLoadCompleted: ");
                }

                @Override
                public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
                    Logger.d("ExoCustom onLoadCanceled: ");
                }

                @Override
                public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {
                    Logger.d("ExoCustom onLoadError: ");
                }

                @Override
                public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {
                    Logger.d("ExoCustom onUpstreamDiscarded: ");
                }

                @Override
                public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {
                    Logger.d("ExoCustom onDownstreamFormatChanged: ");
                }
            };

            return new HlsMediaSource(uri, dataSourceFactory, mainHandler, eventListener);
        }
        else if(moviePath.endsWith("mpd") || moviePath.endsWith("MPD")) {
            // DASH segments load through the same data source factory as the manifest.
            DefaultDashChunkSource.Factory chunkSourceFactory = new DefaultDashChunkSource.Factory(dataSourceFactory);

            AdaptiveMediaSourceEventListener eventListener = new AdaptiveMediaSourceEventListener() {
                @Override
                public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {
                    Logger.d("ExoCustom onLoadStarted: ");
                }

                @Override
                public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
                    Logger.d("ExoCustom onLoadCompleted: ");
                }

                @Override
                public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
                    Logger.d("ExoCustom onLoadCanceled: ");
                }

                @Override
                public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {
                    Logger.d("ExoCustom onLoadError: ");
                }

                @Override
                public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {
                    Logger.d("ExoCustom onUpstreamDiscarded: ");
                }

                @Override
                public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {
                    Logger.d("ExoCustom onDownstreamFormatChanged: ");
                }
            };

            return new DashMediaSource(uri, dataSourceFactory, chunkSourceFactory, mainHandler, eventListener);
        }
        else {
            // Progressive files use the default extractors, which detect the container from the
            // data.
            ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

            ExtractorMediaSource.EventListener eventListener = new ExtractorMediaSource.EventListener() {
                @Override
                public void onLoadError(IOException error) {
                    // Load errors here are only printed, with no listener event.
                    error.printStackTrace();
                }
            };

            return new ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory, mainHandler, eventListener);
        }
    }

    /**
     * Acts only from PLAYING: pausing twice, or pausing before playback has started, changes
     * nothing.
     */
    @Override
    public void pause() {
        Logger.d("ExoCustom pause()");
        if (player != null) {
            Logger.d("ExoCustom pause2()");
            if (playerStatus == PlayerConst.PLAYER_STATUS_PLAYING) {
                playerStatus = PlayerConst.PLAYER_STATUS_PAUSE;
                player.setPlayWhenReady(false);
            }
        }
    }

    /**
     * Sets PLAYING every time, but the clock flag stays true after a pause, so resuming reuses the
     * running clock thread and never starts a second one.
     */
    @Override
    public void play() {
        if (player != null) {
            playerStatus = PlayerConst.PLAYER_STATUS_PLAYING;
            player.setPlayWhenReady(true);
            if(clock == false) {
                clock = true;
                clockStart();
            }
        }
    }

    /**
     * The position is in milliseconds and the status is left as it is.
     */
    @Override
    public void seek(long position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    /**
     * The speed changes while the pitch stays at 1, so audio pitch is unchanged by speed.
     */
    @Override
    public void setPlaybackSpeed(float speed) {
        if (player != null) {
            player.setPlaybackParameters(new PlaybackParameters(speed, 1f));
        }
    }

    /**
     * The INACTIVE check makes a second stop() do nothing, so only one stop log is written. The
     * status passes through STOPPING while player.stop() runs.
     */
    @Override
    public void stop() {
        if (player != null && playerStatus != PlayerConst.PLAYER_STATUS_INACTIVE) {
            Logger.d("ExoCustom stop()");
            playerStatus = PlayerConst.PLAYER_STATUS_STOPPING;
            player.stop();
            playerStatus = PlayerConst.PLAYER_STATUS_INACTIVE;
            if (viewingLog != null) {
                // The position is read after player.stop(), so the log gets whatever ExoPlayer
                // reports then, or -1 if it cannot be read.
                viewingLog.addStopLog(getCurrentPTS());
            }
        }
    }

    /**
     * Clearing clock makes the clock thread leave its loop within about one 30 ms tick. After
     * this, play() and seek() do nothing, because the player is null.
     */
    public void release() {
        if (player != null) {
            player.release();
            player = null;
            MoviePlayerManager.remove(playerData.id);
            clock = false;
        }
    }

    @Override
    public void mute(boolean mute) {
        // Muting saves the current volume and unmuting restores it. For example, at 0.7 a mute
        // stores 0.7 and sets 0, and an unmute sets 0.7 again. Because volume starts at 0f,
        // unmuting without a prior mute sets the volume to 0. A second mute(true) in a row keeps
        // the volume the first one stored.
        if (mute == true) {
            if (player.getVolume() > 0f) {
                volume = player.getVolume();
            }
            player.setVolume(0f);
        }
        else {
            player.setVolume(volume);
        }
    }

    /**
     * The volume saved for unmuting is not changed here: muting at 0.5, calling setVolume(0.8),
     * then unmuting gives 0.5.
     */
    @Override
    public void setVolume(float volume) {
        player.setVolume(volume);
    }

    @Override
    public long getCurrentPTS() {
        // Returns -1 when there is no player or when the position cannot be read. The clock thread
        // calls this too, so the field is read once: release() may clear it in between.
        SimpleExoPlayer player = this.player;
        try {
            if (player != null) {
                return player.getCurrentPosition();
            }
        }
        catch (IllegalStateException e) {
            // position unavailable; fall through to -1
        }

        return -1;
    }

    /**
     * Returns -1 without a player; otherwise it is ExoPlayer's value, which may be the
     * unknown-duration constant for a live stream.
     */
    @Override
    public long getDuration() {
        if (player == null) {
            return -1;
        }
        return player.getDuration();
    }

    @Override
    public boolean isLive() {
        // False until the first READY state, whatever the content is.
        return live;
    }

    @Override
    public void setRepeat(boolean repeat) {
        // REPEAT_MODE_ALL loops the content; OFF lets it end and fire onMovieFinish.
        if (repeat == true) {
            player.setRepeatMode(Player.REPEAT_MODE_ALL);
        }
        else {
            player.setRepeatMode(Player.REPEAT_MODE_OFF);
        }
    }

    /**
     * Values come from the last onVideoSizeChanged, or 0 before any.
     */
    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Listener and viewing log callbacks made from here run on this background thread, not the
     * main thread.
     */
    private void clockStart() {
        clockThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (clock) {
                    // getCurrentPTS is called once for the listener and again for the log, so the
                    // two values in one tick can differ slightly.
                    if (playerData.moviePlayerEventListener != null) {//現在のPTSを呼び出し元に通知する
                        playerData.moviePlayerEventListener.onPTSUpdate(getCurrentPTS());
                    }

                    if (viewingLog != null) {
                        viewingLog.addPlayingLog(DalrezoSdk.getViewInfo(), DalrezoSdk.getFov(), getCurrentPTS());
                    }
                    try {
                        // A 30 ms sleep plus the callback time gives at most about 33 updates a
                        // second.
                        Thread.sleep(30);
                    }
                    catch (InterruptedException e) {
                        // An interrupt is only logged and the loop goes on; only clearing clock
                        // ends it.
                        e.printStackTrace();
                    }
                }
            }
        });
        clockThread.start();
    }
}
