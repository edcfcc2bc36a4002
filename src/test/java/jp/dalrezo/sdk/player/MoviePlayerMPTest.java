/*
 * Runs MoviePlayerMP on Robolectric's MediaPlayer shadow, where every data source gets the same
 * MediaInfo, and advances playback by idling the main looper. The tests cover the stop position
 * written to the viewing log, an error while repeating, calls made after stop, and a protected
 * file opened with no listener.
 */
package jp.dalrezo.sdk.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import jp.dalrezo.sdk.common.MoviePlayerData;
import jp.dalrezo.sdk.viewinglog.ViewingLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** MoviePlayerMP on Robolectric's MediaPlayer, playing a 184 s movie. */
@RunWith(RobolectricTestRunner.class)
public class MoviePlayerMPTest {

    static class Events implements MoviePlayerEventListener {
        volatile int finished;
        volatile int errors;

        @Override public void onPTSUpdate(long pts) {}
        @Override public void onMovieFinish() { finished++; }
        @Override public void onError(int code, String message) { errors++; }
        @Override public void onPrepared(long duration) {}
    }

    private static final String MOVIE = "http://127.0.0.1:8080/movie/101.mp4";

    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    /**
     * Duration 184000 ms and no preparation delay. JUnit builds a new instance for each test, so
     * errors scheduled on this object do not carry over.
     */
    private final ShadowMediaPlayer.MediaInfo movie = new ShadowMediaPlayer.MediaInfo(184000, 0);

    private MoviePlayerMP open(String path, Events events) {
        // The provider hands this same MediaInfo to any source, so errors scheduled on movie apply
        // to the player opened next.
        ShadowMediaPlayer.setMediaInfoProvider(source -> movie);
        // the battery's state, which the viewing log reads
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        MoviePlayerData data = new MoviePlayerData();
        data.moviePath = path;
        data.moviePlayerEventListener = events;
        MoviePlayerMP player = new MoviePlayerMP(RuntimeEnvironment.getApplication(), data, new SurfaceTexture(0));
        // Idling once lets callbacks posted during construction run before the test goes on.
        looper.idle();
        return player;
    }

    @Test
    public void stopLogsThePositionReached() {
        final long[] stopped = {0};
        MoviePlayerMP player = open(MOVIE, new Events());
        // Swapping viewingLog after opening captures the position that stop passes to addStopLog.
        player.viewingLog = new ViewingLog(RuntimeEnvironment.getApplication(), "101") {
            @Override public void addStopLog(long pts) { stopped[0] = pts; }
        };
        looper.idleFor(2, TimeUnit.SECONDS);
        player.stop();
        // Two seconds of looper time, so stop logs 2000 ms.
        assertEquals(2000, stopped[0]);
    }

    @Test
    public void anErrorWhileRepeatingStopsThePlayer() {
        // Schedules an error with what 1 and extra 0 at 1000 ms into playback.
        movie.scheduleErrorAtOffset(1000, 1, 0);
        Events events = new Events();
        MoviePlayerMP player = open(MOVIE, events);
        player.setRepeat(true);
        looper.idleFor(5, TimeUnit.SECONDS);
        // Despite repeat, the error is reported once, the movie finishes once and the status
        // becomes -1 instead of playback restarting.
        assertEquals(1, events.errors);
        assertEquals(1, events.finished);
        assertEquals(-1, player.getPlayerStatus());
    }

    @Test
    public void volumeAndSpeedAfterTheEndAreIgnored() {
        MoviePlayerMP player = open(MOVIE, new Events());
        // Once stopped, the mute, volume and speed calls must not throw, and the status must stay
        // -1.
        player.stop();
        player.mute(true);
        player.setVolume(0.5f);
        player.setPlaybackSpeed(2f);
        assertEquals(-1, player.getPlayerStatus());
    }

    @Test
    public void aLicenceErrorWithoutListenerIsNoCrash() throws Exception {
        // a missing protected file, which the DRM library reports as an error (600)
        MoviePlayerMP player = open("/nonexistent/movie.wsdcf", null);
        // About a second of polling lets the DRM check run and report its error with no listener
        // to receive it. The status must remain 0.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            looper.idle();
        }
        assertEquals(0, player.getPlayerStatus());
    }
}
