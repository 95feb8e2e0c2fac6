package com.unity3d.player;

import android.app.Activity;

/**
 * A plain stand-in for Unity's player, which Unity ships and no registry serves: it holds the
 * activity that Unity hands to plug-ins and keeps the last message sent to Unity.
 */
public class UnityPlayer {
    public static Activity currentActivity;
    public static String lastMessage;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        lastMessage = gameObject + "." + methodName + "(" + message + ")";
        System.out.println(lastMessage);
    }
}
