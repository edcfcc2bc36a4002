/*
 * Drives MoviePlayerExo through preparation, playback, pause, seek, repeat and finish, using
 * Robolectric's main looper as the clock. idleFor advances time and runs the callbacks that fall
 * due, so each position checked follows from the seconds idled. Events records what the player
 * reports, and awaitPrepared polls until either a duration or an error arrives. A further test
 * plays a .wsdcf path served by a local HttpServer.
 */
package jp.dalrezo.sdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import jp.dalrezo.sdk.common.MoviePlayerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.host.Phone;

/** MoviePlayerExo on the ExoPlayer stand-in (stubs/), whose clock is Robolectric's. */
@RunWith(RobolectricTestRunner.class)
public class MoviePlayerExoTest {

    static class Events implements MoviePlayerEventListener {
        /**
         * Long.MAX_VALUE marks not yet prepared, because a live stream reports a negative
         * duration.
         */
        volatile long prepared = Long.MAX_VALUE;
        volatile int finished;
        volatile int error;

        @Override public void onPTSUpdate(long pts) {}
        @Override public void onMovieFinish() { finished++; }
        @Override public void onError(int code, String message) { error = code; }
        @Override public void onPrepared(long duration) { prepared = duration; }
    }

    /**
     * The player's callbacks run only when the test idles this looper.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    private MoviePlayerExo open(String path, Events events) {
        MoviePlayerData data = new MoviePlayerData();
        data.moviePath = path;
        data.moviePlayerEventListener = events;
        return new MoviePlayerExo(RuntimeEnvironment.getApplication(), data, new SurfaceTexture(0));
    }

    /** Runs the looper until the player, which reads its source on a thread of its own, is prepared or fails. */
    private void awaitPrepared(Events events) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 seconds of real time. Each sleep gives the loading
        // thread time, and each idle delivers what it posted.
        for (int i = 0; i < 200 && events.prepared == Long.MAX_VALUE && events.error == 0; i++) {
            Thread.sleep(25);
            looper.idle();
        }
    }

    @Test
    public void preparedFilePlaysSeeksRepeatsAndFinishes() throws Exception {
        // the CMS stand-in's movie file, whose header gives 184 s
        Events events = new Events();
        MoviePlayerExo player = open(Phone.standIn().baseUrl() + "/movie/101.mp4", events);
        try {
            awaitPrepared(events);
            // The duration arrives in milliseconds: 184 s is 184000.
            assertEquals(184000, events.prepared);
            assertEquals(1, player.getPlayerStatus());
            assertFalse(player.isLive());
            // Two seconds of looper time move the position from 0 to 2000 ms.
            looper.idleFor(2, TimeUnit.SECONDS);
            assertEquals(2000, player.getCurrentPTS());

            player.pause();
            // While paused, another second of looper time leaves the position at 2000.
            looper.idleFor(1, TimeUnit.SECONDS);
            assertEquals(2, player.getPlayerStatus());
            assertEquals(2000, player.getCurrentPTS());
            player.play();

            // From 183000 with repeat on, the first second reaches the 184000 end and the second
            // plays from the start again. That gives 1000 and no finish event.
            player.seek(183000);
            player.setRepeat(true);
            looper.idleFor(2, TimeUnit.SECONDS);
            assertEquals(1000, player.getCurrentPTS());
            assertEquals(0, events.finished);

            // The same seek with repeat off runs into the end, so onMovieFinish fires once and the
            // status becomes 5.
            player.seek(183000);
            player.setRepeat(false);
            looper.idleFor(2, TimeUnit.SECONDS);
            assertEquals(1, events.finished);
            assertEquals(5, player.getPlayerStatus());
        } finally {
            // release in finally frees the player even when an assertion fails.
            player.release();
        }
    }

    @Test
    public void streamWithoutDurationIsLive() throws Exception {
        Events events = new Events();
        // A playlist with no known duration, so prepared must carry a negative value.
        MoviePlayerExo player = open("http://127.0.0.1:8080/live/index.m3u8", events);
        try {
            awaitPrepared(events);
            assertTrue(events.prepared < 0);
            assertTrue(player.isLive());
            // Thirty seconds of looper time must pass without a finish, with the status still 1.
            looper.idleFor(30, TimeUnit.SECONDS);
            assertEquals(0, events.finished);
            assertEquals(1, player.getPlayerStatus());
        } finally {
            player.release();
        }
    }

    @Test
    public void aWsdcfPathIsCheckedOnItsOwnHostThenPlays() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves every path under /m/: a HEAD request gets headers with length -1 and no body, any
        // other method the plain bytes.
        server.createContext("/m/", exchange -> {
            byte[] body = "a plain movie, not DCF".getBytes();
            exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        Events events = new Events();
        MoviePlayerExo player = open("http://127.0.0.1:" + server.getAddress().getPort() + "/m/movie.wsdcf", events);
        try {
            awaitPrepared(events);
            // The plain, non-DCF content must play without an error code, leaving status 1.
            assertEquals(0, events.error);
            assertEquals(1, player.getPlayerStatus());
        } finally {
            player.release();
            // The server is stopped in finally, so a failed assertion does not leave its port
            // bound.
            server.stop(0);
        }
    }
}
