package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.5's PlaybackParameters (the library can't be had here): playback
 * speed and pitch.
 */
public final class PlaybackParameters {
    public final float speed;
    public final float pitch;

    public PlaybackParameters(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }
}
