// Stand-in for the Unity engine's UnityPlayer (Unity ships the real class with the editor):
// it holds the current activity and prints and keeps each message sent to Unity.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as {gameObject, methodName, message}, in the order sent. */
    public static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + methodName + ", " + message + ")");
        messages.add(new String[] {gameObject, methodName, message});
    }
}
