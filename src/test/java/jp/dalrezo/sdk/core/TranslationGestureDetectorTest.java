/*
 * Feeds a drag into TranslationGestureDetector that goes from one finger to two and back to one,
 * and records each callback with the position it reports. With two fingers the reported position
 * is their midpoint. Each change in finger count is reported as a new begin at the new position,
 * so the move stream never jumps between the single-finger and the midpoint coordinates.
 */
package jp.dalrezo.sdk.core;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TranslationGestureDetectorTest {

    /**
     * Builds a MotionEvent with one finger per point, and each pointer id equals its index, so a
     * pointer action's index selects the finger.
     */
    private static MotionEvent event(int action, float[]... points) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        // obtain takes the pointer count and the per-pointer properties and coordinates; the
        // remaining arguments are zeros, with unit precision for x and y.
        return MotionEvent.obtain(0, 0, action, points.length, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    @Test
    public void dragReportsBeginMovesAndEndAndRebasesWhenASecondFingerLands() {
        final List<String> seen = new ArrayList<String>();
        TranslationGestureDetector detector = new TranslationGestureDetector(new TranslationGestureListener() {
            @Override
            void onTranslationBegin(TranslationGestureDetector d) {
                seen.add("begin " + d.getX() + "," + d.getY());
            }

            @Override
            void onTranslation(TranslationGestureDetector d) {
                seen.add("move " + d.getX() + "," + d.getY());
            }

            @Override
            void onTranslationEnd(TranslationGestureDetector d) {
                seen.add("end");
            }
        });
        // Shifting 1 into the pointer index bits marks the pointer at index 1 as the one going
        // down or up.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

        // First finger down at (100, 100) starts the gesture.
        detector.onTouch(null, event(MotionEvent.ACTION_DOWN, new float[] {100f, 100f}));
        detector.onTouch(null, event(MotionEvent.ACTION_MOVE, new float[] {160f, 130f}));
        // The second finger lands at (300, 100); the midpoint of (160, 130) and (300, 100) is
        // (230, 115), reported as a new begin.
        detector.onTouch(null, event(secondDown, new float[] {160f, 130f}, new float[] {300f, 100f}));
        // Both fingers move 10 to the right, so the midpoint moves to (240, 115).
        detector.onTouch(null, event(MotionEvent.ACTION_MOVE, new float[] {170f, 130f}, new float[] {310f, 100f}));
        // Lifting the finger at index 1 rebases the gesture on the remaining finger at (170, 130).
        detector.onTouch(null, event(secondUp, new float[] {170f, 130f}, new float[] {310f, 100f}));
        // The last finger up ends the gesture.
        detector.onTouch(null, event(MotionEvent.ACTION_UP, new float[] {170f, 130f}));

        assertEquals(Arrays.asList(
                "begin 100.0,100.0",
                "move 160.0,130.0",
                "begin 230.0,115.0",
                "move 240.0,115.0",
                "begin 170.0,130.0",
                "end"), seen);
    }
}
