/*
 * Stand-in for the Unity engine's player (a host program that cannot be had here): the activity
 * Unity runs in, and the messages the plug-in sends to Unity's scripts, printed as
 * "[unity] object.method message".
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    public static Activity currentActivity;

    /**
     * Only prints, while Unity would call the method on the named GameObject with the message.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("[unity] " + gameObject + "." + method + " " + message);
    }
}
