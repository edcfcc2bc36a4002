/*
 * Tests MoviePlayerPCE and its NTTEngineController with an engine whose stream delivers no frames.
 * The cases are the constructor's timeout error, a VOD texture pass with a frame queued but no
 * image yet, the latitude sent for a view straight down, and the audio decoder picked for an AAC
 * type. Private fields are reached by reflection to read the controller or replace its engine.
 */
package jp.dalrezo.sdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalrator.panorama.PanoNwClient;
import jp.dalrezo.sdk.common.MoviePlayerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MoviePlayerPCE on the panonwclient stand-in (stubs/native), whose stream sends nothing. */
@RunWith(RobolectricTestRunner.class)
public class MoviePlayerPCETest {

    /**
     * Player data of type 2 whose listener appends each error as code, a space and the message.
     */
    private static MoviePlayerData data(final List<String> errors) {
        MoviePlayerData data = new MoviePlayerData();
        data.playerType = 2;
        data.moviePath = "http://127.0.0.1:8080/pano/stream";
        data.moviePlayerEventListener = new MoviePlayerEventListener() {
            @Override public void onPTSUpdate(long pts) {}
            @Override public void onMovieFinish() {}
            @Override public void onError(int code, String message) { errors.add(code + " " + message); }
            @Override public void onPrepared(long duration) {}
        };
        return data;
    }

    @Test
    public void engineWithoutFramesReportsItsTimeout() {
        final List<String> errors = new ArrayList<>();
        MoviePlayerData data = data(errors);

        // The timeout is reported before the constructor returns, so the list can be checked
        // straight away.
        MoviePlayerPCE player = new MoviePlayerPCE(RuntimeEnvironment.getApplication(), data);

        // Exactly one error is expected: code 554 with its message.
        assertEquals("[554 pce error livestream time out.]", errors.toString());
        assertEquals(-1, player.getPlayerStatus());
    }

    @Test
    public void aVodPassWithOneQueuedFrameAndNoImageYetShowsNothing() throws Exception {
        // the stand-in engine tells no content length, so this one plays as VOD
        MoviePlayerPCE player = new MoviePlayerPCE(RuntimeEnvironment.getApplication(), data(new ArrayList<String>())) {
            // Forcing isLive to false sends handleTexture down the VOD path.
            @Override public boolean isLive() { return false; }
        };
        Field controller = MoviePlayerPCE.class.getDeclaredField("controller");
        controller.setAccessible(true);
        MovieDecodedBuffer frames = ((NTTEngineController) controller.get(player)).getDecodedMovieBufferL();
        // fmt is static, so this semi-planar format applies to every buffer in the process.
        MovieDecodedBuffer.fmt = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        frames.setFormat(new MediaFormat(), 2, 2);
        // A 2 by 2 frame in YUV 4:2:0 takes 2 * 2 * 3 / 2 = 6 bytes.
        frames.add(ByteBuffer.allocate(6), 0);

        // A frame is queued, but no image has been made from it yet, so handleTexture must report
        // nothing shown.
        assertFalse(player.handleTexture());
    }

    @Test
    public void aViewStraightDownIsSentAsTheNadir() throws Exception {
        final List<Float> latitudes = new ArrayList<>();
        NTTEngineController controller = new NTTEngineController();
        Field engine = NTTEngineController.class.getDeclaredField("nttObj");
        engine.setAccessible(true);
        // An engine that only records the vertical component of each view change.
        engine.set(controller, new PanoNwClient() {
            @Override public long viewChange(ViewArea view) { latitudes.add(view.mfY); return 0; }
        });

        // -90 is the view straight down, and it must reach the engine as a latitude of pi.
        controller.setViewInfo(0, -90, 65, 65);

        assertEquals((float) Math.PI, latitudes.get(0), 1e-6f);
    }

    @Test
    public void aacNamedAtRunTimeIsDecodedByMediaCodec() {
        PanoNwHandler handler = new PanoNwHandler(new NTTEngineController());
        // Building the type with StringBuilder gives a string that is a different object from any
        // literal, so the decoder choice has to compare content, not identity.
        handler.initAudioDecoder(new StringBuilder("audio/").append("mp4a-latm").toString());
        assertTrue(handler.getAudioDecoder() instanceof AudioDecoderMediaCodec);
    }
}
