/*
 * Callbacks a player uses to report position, completion, errors and readiness.
 */
package jp.dalrezo.sdk.player;

public interface MoviePlayerEventListener {
    public void onPTSUpdate(long pts);
    public void onMovieFinish();
    public void onError(int code, String message);
    public void onPrepared(long duration);
}
