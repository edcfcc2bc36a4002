package jp.zalsatia.vr;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Push messages, as Google's push service hands them to the app. */
public class MyFirebaseMessagingTest extends ScreenTestBase {

    @Test
    public void aPushWithAVibrationVibratesThePhone() {
        // 0, a non-number and no vibration entry at all leave the phone still.
        for (String value : new String[] {"0", "long"}) {
            phone.push(Collections.singletonMap("vibration", value));
        }
        phone.push(Collections.singletonMap("title", "news"));
        phone.push(Collections.singletonMap("vibration", "300"));
        List<String> events = phone.takeEvents();
        assertEquals(events.toString(), 1, events.stream().filter(e -> e.startsWith("the phone vibrates")).count());
        assertEquals("the phone vibrates 300 ms", events.get(events.size() - 1));
    }
}
