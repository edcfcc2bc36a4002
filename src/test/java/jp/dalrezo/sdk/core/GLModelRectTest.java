package jp.dalrezo.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.Matrix;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.zalsatia.vr.GLModelLibraryHelper;

/**
 * The gaze rules of the VR library screen, run as VrActivity and GLRenderer call them but
 * without a GL context: panels are only laid out and hit-tested, never drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class GLModelRectTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The view matrix GLRenderer builds for a camera turned by yaw (no gyro, no pitch). */
    private static float[] viewAtYaw(float yawRad) {
        float[] turn = new float[16];
        float[] view = new float[16];
        Matrix.setRotateM(turn, 0, (float) Math.toDegrees(yawRad), 0f, -1f, 0f);
        Matrix.invertM(view, 0, turn, 0);
        return view;
    }

    private GLModelFocusRect panelAtYaw(float yawRad) {
        GLModelFocusRect panel = new GLModelLibraryHelper().createItemAtDegree(context, null, 0f, 0f);
        panel.makeLocalCoords(1920, 1080);
        panel.movePosToCameraFace(yawRad);
        panel.rotateToCoord(new float[] {0f, 0f, 0f});
        return panel;
    }

    @Test
    public void gazeHitsThePanelPlacedAtItsYawAndMissesPanelsTurnedAway() {
        float yaw = 0.7f;
        GLModelScope scope = new GLModelScope(context, (Bitmap) null);
        scope.keepScreenPos(new float[] {0f, 0f, 0f}, viewAtYaw(yaw));

        GLModelFocusRect aside = panelAtYaw(yaw + (float) Math.PI / 2);
        GLModelFocusRect behind = panelAtYaw(yaw + (float) Math.PI);
        GLModelFocusRect ahead = panelAtYaw(yaw);
        ArrayList<GLModelBase3D> models = new ArrayList<GLModelBase3D>();
        models.add(aside);
        models.add(behind);
        models.add(ahead);
        scope.setModels(models);

        scope.scopeCollision();
        assertFalse(aside.isFocusNow());
        assertFalse(behind.isFocusNow());
        assertTrue(ahead.isFocusNow());
        // Staying on it draws the dwell progress on the bar's bitmap, still without GL.
        scope.scopeCollision();
        assertTrue(ahead.isFocusNow());

        // The same panel is missed once the gaze turns elsewhere.
        scope.keepScreenPos(new float[] {0f, 0f, 0f}, viewAtYaw(yaw - 1.2f));
        assertFalse(ahead.collision(scope));
    }

    @Test
    public void placingAPanelTwiceAtOneYawKeepsItsPose() {
        GLModelFocusRect panel = panelAtYaw(0.7f);
        float[] once = panel.getWorldMatrix().clone();
        panel.movePosToCameraFace(0.7f);
        assertArrayEquals(once, panel.getWorldMatrix(), 1e-3f);
    }

    @Test
    public void aGridOfFourColumnsAndTwoRowsKeepsItsFirstFourPanelsOnOneRow() {
        GLModelLibraryHelper helper = new GLModelLibraryHelper();
        helper.setGrid(4, 2);
        float firstRow = helper.createItemAtOrder(context, null).getPosition()[1];
        for (int i = 1; i < 4; i++) {
            assertEquals(firstRow, helper.createItemAtOrder(context, null).getPosition()[1], 1e-3f);
        }
        assertEquals(0f, helper.createItemAtOrder(context, null).getPosition()[1], 1e-3f);
    }
}
