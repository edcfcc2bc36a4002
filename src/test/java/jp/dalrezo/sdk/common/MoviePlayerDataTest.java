/*
 * Checks that a MoviePlayerData carrying a Bitmap thumbnail and an anonymous event listener
 * survives Java serialization. The object is written to a byte array with ObjectOutputStream and
 * read back, and then its moviePath is compared.
 */
package jp.dalrezo.sdk.common;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import jp.dalrezo.sdk.player.MoviePlayerEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerDataTest {

    @Test
    public void dataWithAThumbnailAndListenerIsSerialized() throws Exception {
        MoviePlayerData data = new MoviePlayerData();
        data.moviePath = "http://127.0.0.1/m/101.mp4";
        data.movieThumbNail = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        data.moviePlayerEventListener = new MoviePlayerEventListener() {
            @Override public void onPTSUpdate(long pts) {}
            @Override public void onMovieFinish() {}
            @Override public void onError(int code, String message) {}
            @Override public void onPrepared(long duration) {}
        };

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The test fails here if any field written with the object cannot be serialized, such as
        // the bitmap or the listener.
        new ObjectOutputStream(bytes).writeObject(data);
        MoviePlayerData read = (MoviePlayerData) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        // Only the path is compared; the thumbnail and listener are not checked after reading.
        assertEquals(data.moviePath, read.moviePath);
    }
}
