package com.google.android.exoplayer2;

import android.content.Context;

/**
 * Stand-in for ExoPlayer 2.5's DefaultRenderersFactory (the library can't be had here): which
 * renderers the player builds. The stand-in player renders nothing.
 */
public class DefaultRenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;

    public DefaultRenderersFactory(Context context, Object drmSessionManager, int extensionRendererMode) {
    }
}
