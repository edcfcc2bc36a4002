/*
 * Attaches a DalrezoSdk view to an activity's layout, detaches it and attaches it again. The test
 * then expects exactly two children, so attaching again must not add the GL view or the overlay a
 * second time.
 */
package jp.dalrezo.sdk.core;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DalrezoSdkTest {
    @Test
    public void aViewAttachedAgainKeepsOneGlViewAndOneOverlay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DalrezoSdk sdk = new DalrezoSdk(activity);
        root.addView(sdk);
        root.removeView(sdk);
        root.addView(sdk);
        assertEquals(2, sdk.getChildCount());
    }
}
