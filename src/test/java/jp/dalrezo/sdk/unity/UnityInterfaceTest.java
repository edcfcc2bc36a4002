/*
 * Sets up UnityInterface on a Robolectric activity with a callback component name and a stream
 * address, stops it, and checks that getPlayerStatus can still be read afterwards and returns -1.
 */
package jp.dalrezo.sdk.unity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** UnityInterface on the panonwclient stand-in (stubs/native), whose stream sends nothing. */
@RunWith(RobolectricTestRunner.class)
public class UnityInterfaceTest {

    @Test
    public void statusIsStillReadAfterTheMovieFinishes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityInterface unity = new UnityInterface();
        unity.setCallbackComponentName("VideoPlayer");
        unity.initPlayer(activity, "http://127.0.0.1:8080/pano/stream", null);

        // stop() comes straight after initPlayer, before any status was read, so the status call
        // below must work on a player that has already been stopped.
        unity.stop();

        assertEquals(-1, unity.getPlayerStatus());
    }
}
