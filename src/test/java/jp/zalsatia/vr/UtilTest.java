/*
 * Tests Util's time text and its error dialogs, driving the main looper by hand so that posted
 * work runs only when the test says.
 */
package jp.zalsatia.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void dispTimesAreMinutesAndSeconds() {
        // Milliseconds are cut down to whole seconds, and minutes are not wrapped at 60. For
        // example, 3725999 ms gives 3725 s, which is 62 min 5 s, "62:05"; 2004000 ms gives 33 min
        // 24 s; a negative value gives "00:00".
        assertEquals("33:24", Util.getDispTimes(2004_000));
        assertEquals("62:05", Util.getDispTimes(3725_999));
        assertEquals("00:00", Util.getDispTimes(-1));
    }

    @Test
    public void errorDialogFromAWorkerThreadShowsOnTheUiThreadAndFinishWhenAsked() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Thread worker = new Thread(() -> Util.showNetworkErrorDialog(activity));
        worker.start();
        worker.join();
        // Called from a worker thread, the dialog is only posted, so none is showing until the
        // main looper is idled.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The network error dialog's positive button leaves the activity running.
        // showSetErrorDialog with true makes its positive button finish the activity.
        assertTrue(!activity.isFinishing());

        Util.showSetErrorDialog(activity, "t", "m", true);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
