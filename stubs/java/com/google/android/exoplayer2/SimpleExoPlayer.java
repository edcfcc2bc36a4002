package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ExoPlayer 2.5's SimpleExoPlayer (the library can't be had here; the registry
 * serves only 2.14 and 2.19, whose API differs). A plain player that decodes nothing: prepare()
 * reads the source on a thread of its own, then reports STATE_READY to the listeners on the
 * app's looper, the position runs with the clock (times the playback speed) while
 * playWhenReady, and the end of a source whose duration is known
 * gives STATE_ENDED, or starts over under a repeat mode. The duration is unknown (TIME_UNSET), as
 * ExoPlayer's is before its timeline is known, unless the media source can tell it; so is the
 * video size, reported when ready if the source tells it. No frame is ever rendered. Listeners
 * are called on the app's looper.
 */
public class SimpleExoPlayer implements Player {

    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private final Runnable endCheck = this::checkEnd;

    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private int repeatMode = REPEAT_MODE_OFF;
    private float speed = 1f;
    private float volume = 1f;
    private MediaSource source;
    private long duration = MediaSource.TIME_UNSET;
    // The position is basePosition at baseTime (elapsedRealtime), and runs on from there while playing.
    private long basePosition;
    private long baseTime;

    SimpleExoPlayer() {
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void setVideoSurface(Surface surface) {
    }

    public synchronized void prepare(MediaSource mediaSource) {
        state = STATE_BUFFERING;
        duration = MediaSource.TIME_UNSET;
        source = mediaSource;
        basePosition = 0;
        baseTime = SystemClock.elapsedRealtime();
        // As ExoPlayer's playback thread does, the source is read off the caller's thread.
        new Thread(() -> {
            long sourceDuration = mediaSource.getDurationMs();
            int[] size = mediaSource.getVideoSize();
            handler.post(() -> {
                boolean ready;
                boolean playing;
                synchronized (SimpleExoPlayer.this) {
                    playing = playWhenReady;
                    // A stop() or a new prepare() in between leaves nothing to report.
                    ready = state == STATE_BUFFERING && source == mediaSource;
                    if (ready) {
                        state = STATE_READY;
                        duration = sourceDuration;
                        baseTime = SystemClock.elapsedRealtime();
                        scheduleEnd();
                    }
                }
                if (ready) {
                    if (size != null) {
                        for (VideoListener listener : videoListeners) {
                            listener.onVideoSizeChanged(size[0], size[1], 0, 1f);
                        }
                    }
                    notifyState(playing, STATE_READY);
                }
            });
        }, "ExoPlayer source").start();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        synchronized (this) {
            if (this.playWhenReady == playWhenReady) {
                return;
            }
            freeze();
            this.playWhenReady = playWhenReady;
            scheduleEnd();
        }
        postState();
    }

    public void seekTo(long positionMs) {
        boolean resumed = false;
        synchronized (this) {
            long position = Math.max(0, positionMs);
            if (duration > 0) {
                position = Math.min(position, duration);
            }
            basePosition = position;
            baseTime = SystemClock.elapsedRealtime();
            if (state == STATE_ENDED) {
                state = STATE_READY;
                resumed = true;
            }
            scheduleEnd();
        }
        if (resumed) {
            postState();
        }
    }

    public void setRepeatMode(int repeatMode) {
        synchronized (this) {
            freeze();
            this.repeatMode = repeatMode;
            scheduleEnd();
        }
        handler.post(() -> {
            for (Player.EventListener listener : listeners) {
                listener.onRepeatModeChanged(repeatMode);
            }
        });
    }

    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        synchronized (this) {
            freeze();
            speed = playbackParameters.speed;
            scheduleEnd();
        }
        handler.post(() -> {
            for (Player.EventListener listener : listeners) {
                listener.onPlaybackParametersChanged(playbackParameters);
            }
        });
    }

    public void stop() {
        synchronized (this) {
            freeze();
            state = STATE_IDLE;
            handler.removeCallbacks(endCheck);
        }
        postState();
    }

    public synchronized void release() {
        freeze();
        state = STATE_IDLE;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    public synchronized float getVolume() {
        return volume;
    }

    public synchronized void setVolume(float volume) {
        this.volume = volume;
    }

    public synchronized long getCurrentPosition() {
        return position();
    }

    public synchronized long getDuration() {
        return duration;
    }

    private long position() {
        long position = basePosition;
        if (state == STATE_READY && playWhenReady) {
            position += (long) ((SystemClock.elapsedRealtime() - baseTime) * speed);
        }
        if (duration > 0) {
            position = repeatMode != REPEAT_MODE_OFF ? position % duration : Math.min(position, duration);
        }
        return position;
    }

    private void freeze() {
        basePosition = position();
        baseTime = SystemClock.elapsedRealtime();
    }

    /** Plans the end of a playing source of known length; under a repeat mode it never ends. */
    private void scheduleEnd() {
        handler.removeCallbacks(endCheck);
        if (state == STATE_READY && playWhenReady && duration > 0 && repeatMode == REPEAT_MODE_OFF) {
            handler.postDelayed(endCheck, Math.max(0, (long) ((duration - position()) / speed)));
        }
    }

    private void checkEnd() {
        synchronized (this) {
            if (!(state == STATE_READY && playWhenReady && duration > 0 && repeatMode == REPEAT_MODE_OFF)) {
                return;
            }
            if (position() < duration) {
                scheduleEnd();
                return;
            }
            basePosition = duration;
            state = STATE_ENDED;
        }
        notifyState(true, STATE_ENDED);
    }

    private void postState() {
        final boolean playWhenReady;
        final int state;
        synchronized (this) {
            playWhenReady = this.playWhenReady;
            state = this.state;
        }
        handler.post(() -> notifyState(playWhenReady, state));
    }

    private void notifyState(boolean playWhenReady, int state) {
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
