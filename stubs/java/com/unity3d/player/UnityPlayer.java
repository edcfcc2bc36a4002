package com.unity3d.player;

/**
 * Stand-in for Unity's UnityPlayer (the Unity engine can't be had here): the host that embeds
 * the SDK's UnityInterface. UnitySendMessage delivers a message to a method of a named game
 * object in the Unity scene; here each message is printed as "UnitySendMessage object.method(message)".
 */
public class UnityPlayer {
    private UnityPlayer() {
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + "(" + message + ")");
    }
}
