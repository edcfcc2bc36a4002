/*
 * Builds movie spheres of radius 100 on the z axis through GLModelMovie.makeMovieModel. It then
 * checks CollisionRaySphere.decide against a scope with no view set, and a GLAnimation that writes
 * camera positions into a plain array until its listener reports completion.
 */
package jp.dalrezo.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.dalrezo.sdk.common.MoviePlayerData;

/** A movie sphere without GL: the gaze test on it and the camera's zoom out of it. */
@RunWith(RobolectricTestRunner.class)
public class GLModelMovieTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Centres the sphere at (0, 0, z); the tests expect a negative z in front of the default scope
     * and a positive z behind it.
     */
    private GLModelMovie movieAt(float z) {
        MoviePlayerData data = new MoviePlayerData();
        data.position = new float[] {0f, 0f, z};
        data.radius = 100f;
        return (GLModelMovie) GLModelMovie.makeMovieModel(context, data);
    }

    @Test
    public void theGazeHitsASphereAheadAndMissesOneBehind() {
        GLModelScope scope = new GLModelScope(context, (Bitmap) null);
        // The sphere at z -1000 lies on the gaze and must be hit; its mirror at +1000 must be
        // missed.
        assertTrue(CollisionRaySphere.decide(scope, movieAt(-1000f)));
        assertFalse(CollisionRaySphere.decide(scope, movieAt(1000f)));
    }

    @Test
    public void zoomingOutOfAMovieStopsTheCameraAtTheOrigin() throws InterruptedException {
        GLModelMovie movie = movieAt(-500f);
        // The camera starts at the movie's centre (0, 0, -500); cloning keeps the movie's own
        // position apart from the array GLAnimation writes into.
        float[] camera = movie.getPosition().clone();
        final CountDownLatch done = new CountDownLatch(1);
        // The animation runs for 40 ms and signals onComplete when done, which releases the latch;
        // onInvert has nothing to do here.
        new GLAnimation(camera, movie, true, 40L, new GLAnimation.OnCompleteListener() {
            @Override
            public void onComplete() {
                done.countDown();
            }

            @Override
            public void onInvert() {
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Every axis of the camera must end within 0.001 of the origin.
        assertArrayEquals(new float[] {0f, 0f, 0f}, camera, 1e-3f);
    }
}
