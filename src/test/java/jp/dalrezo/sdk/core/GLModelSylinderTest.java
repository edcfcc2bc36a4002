/*
 * Builds a cylinder mesh and checks that the index array of its triangle strip ends on the mesh's
 * last vertex.
 */
package jp.dalrezo.sdk.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLModelSylinderTest {
    @Test
    public void theStripEndsAtTheMeshsLastVertex() {
        GLModelSylinder cylinder = new GLModelSylinder(RuntimeEnvironment.getApplication(),
                new float[] {0f, 0f, -100f}, 100f, 150f, 100f);
        // Fills indexCoords; vertex indices are zero-based, so 65 * 65 = 4225 vertices end at
        // index 4224.
        cylinder.makeLocalCoords(0, 0);
        // 64 by 64 segments give 65 by 65 vertices; the bottom right one is drawn last.
        assertEquals(65 * 65 - 1, cylinder.indexCoords[cylinder.indexCoords.length - 1]);
    }
}
