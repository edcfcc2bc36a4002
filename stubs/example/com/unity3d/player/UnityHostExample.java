package com.unity3d.player;

import android.app.Activity;

import jp.dalrezo.sdk.unity.UnityInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example of the Unity host's part (Unity can't be had here; Robolectric stands in for the phone).
 * A Unity app's scripts create the SDK's UnityInterface through JNI, name the game object that
 * receives its callbacks, open a stream and play it, then read the status and position every
 * frame. The messages the SDK sends back to Unity are printed by the UnityPlayer stand-in.
 *
 * Run: mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void hostPlaysAStream() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        UnityInterface unity = new UnityInterface();
        unity.setCallbackComponentName("VideoPlayer");
        unity.initPlayer(activity, "http://127.0.0.1:8080/pano/stream", null);
        unity.play();

        System.out.println("Unity reads getPlayerStatus() = " + unity.getPlayerStatus());
        System.out.println("Unity reads getCurrentPTS() = " + unity.getCurrentPTS());
    }
}
