/*
 * Bridges Unity scripts to a single MoviePlayerPCE. initPlayer builds the player from a movie path
 * and key, marks the activity window secure, and forwards player events to a Unity GameObject
 * through UnitySendMessage. The remaining methods delegate to the current player or to the
 * GLTextureForUnity built with it, so initPlayer has to run before any of them. handleTexture
 * passes the player's frame result on to the Unity texture and reports it to Unity as 1 or 0.
 */
package jp.dalrezo.sdk.unity;

import android.app.Activity;
import android.app.Application;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import jp.dalrezo.sdk.common.MoviePlayerData;
import jp.dalrezo.sdk.core.GLTextureForUnity;
import jp.dalrezo.sdk.player.MoviePlayerEventListener;
import jp.dalrezo.sdk.player.MoviePlayerPCE;

public class UnityInterface extends Application {

    /**
     * Holds the current player; it is null before the first initPlayer and replaced on each later
     * call.
     */
    public MoviePlayerPCE player;
    /**
     * GameObject name for UnitySendMessage; it stays null until setCallbackComponentName is
     * called.
     */
    private String callbackComponentName;
    private MoviePlayerData playerData;
    private MoviePlayerEventListener moviePlayerEventListener;
    private GLTextureForUnity textureForUnity;

    public UnityInterface() {
    }

    public void initPlayer(final Activity activity, String moviePath, String encryptKey) {
        // The previous player is stopped without sending its finish notice.
        if (player != null) {
            // The listener is cleared before stop, and that order is what keeps the finish notice
            // from being sent.
            playerData.moviePlayerEventListener = null;
            player.stop();
        }
        // Each player gets its own data object, so clearing the old player's listener does not
        // touch the new one.
        playerData = new MoviePlayerData();
        playerData.moviePath = moviePath;
        playerData.encryptKey = encryptKey;

        // FLAG_SECURE blocks screenshots and screen recording of the window; window changes must
        // happen on the UI thread, so the flag is added asynchronously through runOnUiThread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        });

        moviePlayerEventListener = new MoviePlayerEventListener() {

            @Override
            public void onPTSUpdate(final long pts) {
                // The listener reads callbackComponentName when each event fires, so a name set
                // after initPlayer still applies to later events.
                UnityPlayer.UnitySendMessage(callbackComponentName, "onPTSUpdateReceiver", String.valueOf(pts));
            }

            @Override
            public void onPrepared(long duration) {
                // Values reach Unity as strings, with the duration and PTS sent as decimal text.
                UnityPlayer.UnitySendMessage(callbackComponentName, "onPreparedReceiver", String.valueOf(duration));
            }

            @Override
            public void onMovieFinish() {
                // The finished player is kept, so the delegating methods still answer (status -1)
                // until initPlayer runs again.
                UnityPlayer.UnitySendMessage(callbackComponentName, "onMovieFinishReceiver", "finished");
            }

            @Override
            public void onError(int code, String message) {
                // Code and message are joined with '@': 300 and "timeout" give "300@timeout". The
                // message may itself contain '@', so the receiver splits at the first one.
                UnityPlayer.UnitySendMessage(callbackComponentName, "onErrorReceiver", code + "@" + message);
            }
        };

        playerData.moviePlayerEventListener = moviePlayerEventListener;

        // The player is given the application context rather than the activity.
        player = new MoviePlayerPCE(activity.getApplicationContext(), playerData);
        // The texture wraps this particular player, so it must be built after the player. A later
        // initPlayer stops the old player and replaces both.
        textureForUnity = new GLTextureForUnity(player);
    }

    public void pause() {
        player.pause();
    }

    public void play() {
        player.play();
    }

    public void stop() {
        player.stop();
    }

    public void setRepeat(boolean flag) {
        player.setRepeat(flag);
    }

    public int getViewWidth() {
        return player.getViewWidth();
    }

    public int getViewHeight() {
        return player.getViewHeight();
    }

    public void initTexture() {
        textureForUnity.initTextureForUnity();
    }

    public int handleTexture() {
        // The Unity texture is built with the player's result whether it is true or false; only
        // then is the boolean mapped to 1 or 0.
        boolean result = player.handleTexture();
        textureForUnity.buildTextureForUnity(result);

        if (!result) return 0;
        return 1;
    }

    public void calcHighTexturePosision() {
        player.calcHighTexturePosition();
    }

    public int getPlayerStatus() {
        return player.getPlayerStatus();
    }

    public void updateEngineViewInfo(float[] rectArray, float[] viewOffset) {
        player.updateEngineViewInfo(rectArray, viewOffset);
    }

    public float[] getLeftTop() {
        return player.getLeftTop();
    }

    public float[] getRightBottom() {
        return player.getRightBottom();
    }

    public float[] getLoopLeftTop() {
        return player.getLoopLeftTop();
    }

    public float[] getLoopRightBottom() {
        return player.getLoopRightBottom();
    }

    public byte[] getYData(int index) {
        return player.getYData(index);
    }

    public byte[] getUData(int index) {
        return player.getUData(index);
    }

    public byte[] getVData(int index) {
        return player.getVData(index);
    }

    public byte[] getUVData(int index) {
        return player.getUVData(index);
    }

    public int getCurrentPTS() {
        // The long PTS is narrowed to int, so a value above 2147483647 wraps to a negative number;
        // getDuration narrows the same way.
        return (int) player.getCurrentPTS();
    }

    public int getDuration() {
        return (int) player.getDuration();
    }

    public void seek(int ms) {
        player.seek(ms);
    }

    public void setPlaybackSpeed(float level) {
        player.setPlaybackSpeed(level);
    }

    public void setCallbackComponentName(String name) {
        callbackComponentName = name;
    }

    public float[] getValidArea() {
        return player.getValidArea();
    }

    public float[] getLoopValidArea() {
        return player.getLoopValidArea();
    }

    /**
     * Pointers come from the GLTextureForUnity made by the latest initPlayer.
     */
    public int[] getTexturePtrs() {
        return textureForUnity.getUnityTexturePtrs();
    }

    public boolean isYandUV() {
        return player.isYandUV();
    }
}
