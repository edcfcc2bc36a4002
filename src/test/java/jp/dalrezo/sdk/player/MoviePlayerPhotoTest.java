/*
 * Checks that stopping one MoviePlayerPhoto removes only its own entry from the static
 * MoviePlayerManager registry, while another photo's entry stays.
 */
package jp.dalrezo.sdk.player;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import jp.dalrezo.sdk.common.MoviePlayerData;
import jp.dalrezo.sdk.common.MoviePlayerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerPhotoTest {

    @Test
    public void stopUnregistersThisPhotoOnly() {
        MoviePlayerData other = new MoviePlayerData();
        // Left with its default id; the lookup below shows it is registered once built.
        MoviePlayerPhoto otherPhoto = new MoviePlayerPhoto(other, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        MoviePlayerData data = new MoviePlayerData();
        data.id = "photo";
        MoviePlayerPhoto photo = new MoviePlayerPhoto(data, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));

        photo.stop();

        assertNull(MoviePlayerManager.getVRController("photo"));
        assertSame(otherPhoto, MoviePlayerManager.getVRController(other.id));
        // Stopping the second photo too removes its entry from the shared registry, so later tests
        // do not find it.
        otherPhoto.stop();
    }
}
