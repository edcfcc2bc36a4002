/*
 * Checks that tapping a thumbnail while its rise animation runs stops the rise and leaves the
 * thumbnail at its lowered height. Private fields and methods are reached through
 * ReflectionHelpers.
 */
package jp.dalrezo.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.dalrezo.sdk.common.MoviePlayerData;

@RunWith(RobolectricTestRunner.class)
public class GLModelExtraMultiTest {
    @Test
    public void aTapWhileTheThumbnailsRiseLeavesThemDown() throws InterruptedException {
        GLModelExtraMulti multi = new GLModelExtraMulti(RuntimeEnvironment.getApplication(), new MoviePlayerData());
        multi.makeLocalCoords(1920, 1080);
        GLModelFocusRect thumb = ReflectionHelpers.<GLModelFocusRect[]>getField(multi, "thumb")[0];
        // Places the first thumbnail at its lowered height of -1.2 before the animation starts.
        thumb.translateTo(-0.75f, -1.2f, 0f);
        // what draw starts when the head turns down: the thumbnail rises to -0.8 in about 130 ms
        ReflectionHelpers.callInstanceMethod(multi, "movePosAnimation", from(GLModelBase3D.class, thumb),
                from(float.class, -0.75f), from(float.class, -0.8f), from(long.class, 500L));
        // 40 ms in, the thumbnail is partway up, and the tap is aimed at its current height.
        Thread.sleep(40);
        multi.tapCollision(-0.75f, thumb.position[1]);
        Thread.sleep(300);
        // 300 ms after the tap it must sit within 0.06 of -1.2, far from the -0.8 target.
        assertEquals(-1.2f, thumb.position[1], 0.06f);
    }
}
