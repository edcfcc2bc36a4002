package jp.dalrezo.sdk.player;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import jp.dalrezo.sdk.common.MoviePlayerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MoviePlayerPCE on the panonwclient stand-in (stubs/native), whose stream sends nothing. */
@RunWith(RobolectricTestRunner.class)
public class MoviePlayerPCETest {

    @Test
    public void engineWithoutFramesReportsItsTimeout() {
        final List<String> errors = new ArrayList<>();
        MoviePlayerData data = new MoviePlayerData();
        data.playerType = 2;
        data.moviePath = "http://127.0.0.1:8080/pano/stream";
        data.moviePlayerEventListener = new MoviePlayerEventListener() {
            @Override public void onPTSUpdate(long pts) {}
            @Override public void onMovieFinish() {}
            @Override public void onError(int code, String message) { errors.add(code + " " + message); }
            @Override public void onPrepared(long duration) {}
        };

        MoviePlayerPCE player = new MoviePlayerPCE(RuntimeEnvironment.getApplication(), data);

        assertEquals("[554 pce error livestream time out.]", errors.toString());
        assertEquals(-1, player.getPlayerStatus());
    }
}
