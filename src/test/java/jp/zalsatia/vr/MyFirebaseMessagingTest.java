package jp.zalsatia.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingTest {

    @Test
    public void vibrationDataVibratesTheDevice() {
        MyFirebaseMessaging service = Robolectric.buildService(MyFirebaseMessaging.class).create().get();
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        ShadowVibrator shadow = shadowOf(vibrator);

        // 0, a non-number and no vibration entry at all leave the device still.
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("vibration", "0"), null));
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("vibration", "long"), null));
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("title", "news"), "body"));
        assertFalse(shadow.isVibrating());

        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("vibration", "300"), "body"));
        assertTrue(shadow.isVibrating());
        assertEquals(300, shadow.getMilliseconds());
    }
}
